/*
 * Routes a dialog button click by the kind fixed at construction: 0 refreshes the owning
 * PluginStoreFragment's plugins, 1 navigates back if that fragment's activity is a
 * SettingsActivity, and any other value constructs PermissionHelper for a SettingsFragment.
 */
package cc.axyz.obrolio.fragment

import android.content.DialogInterface
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import cc.axyz.obrolio.activity.SettingsActivity
import kotlinx.coroutines.launch

/**
 * 对话框点击事件监听器
 * 按 kind 分派到插件商店页面或设置页面的处理
 */
class FragmentDialogClickListener (
    val owner: Fragment,
    val kind: Int,
) : DialogInterface.OnClickListener {
    override fun onClick(
        dialog: DialogInterface,
        which: Int,
    ) {
        // The which argument is ignored, so every button of the dialog runs the same action, and
        // owner must be the fragment type that the chosen kind casts to.
        when (kind) {
            0 -> {
                (owner as PluginStoreFragment).refreshPlugins()
            }
            1 -> {
                (owner as PluginStoreFragment).activity?.let {
                    if (it is SettingsActivity) {
                        it.navigateBack()
                    }
                }
            }
            else -> {
                val sf = owner as SettingsFragment
                // lifecycleScope of the view lifecycle owner cancels this coroutine when the
                // fragment's view is destroyed.
                sf.viewLifecycleOwner.lifecycleScope.launch {
                    PermissionHelper(sf)
                }
            }
        }
    }
}
