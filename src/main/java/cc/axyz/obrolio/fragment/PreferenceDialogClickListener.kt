/*
 * Whichever button is pressed, launches checkKwsModelOnMain for the stored context and preference
 * in the fragment's lifecycleScope, so the check is cancelled along with that scope.
 */
package cc.axyz.obrolio.fragment

import android.content.Context
import android.content.DialogInterface
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import kotlinx.coroutines.launch

/**
 * 对话框确认按钮：在 fragment 的生命周期协程中处理对应 preference
 */
class PreferenceDialogClickListener(
    val fragment: SettingsFragment,
    val context: Context,
    val preference: Preference
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        fragment.lifecycleScope.launch {
            fragment.checkKwsModelOnMain(context, preference)
        }
    }
}
