/*
 * Reacts to the outcome of the wakeup permission request. onStop launches WakeupSwitchCoroutine in
 * the fragment's lifecycleScope with the requested open state, and onItemsAdded re-enables the
 * preference and shows a toast.
 */
package cc.axyz.obrolio.fragment

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import cc.obrolio.ListListener
import kotlinx.coroutines.launch

// 权限回调类
internal class WakeupPermissionCallback(val fragment: SettingsFragment, val open: Boolean, val preference: Preference) : ListListener {
    override fun onStart2() {}

    override fun onStop() {
        // A detached fragment has no context, so nothing is launched.
        val currentContext = fragment.context ?: return
        fragment.lifecycleScope.launch {
            fragment.WakeupSwitchCoroutine(open, fragment, currentContext, preference)
        }
    }

    override fun onItemsRemoved(grantedPermissions: List<String>) {}

    override fun onItemsAdded(deniedPermissions: List<String>) {
        preference.isEnabled = true
        // requireContext throws if the fragment is no longer attached.
        Toast.makeText(fragment.requireContext(), "唤醒功能需要录音权限，请在设置中开启", Toast.LENGTH_SHORT).show()
    }
}
