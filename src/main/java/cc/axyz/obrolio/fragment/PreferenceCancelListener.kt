package cc.axyz.obrolio.fragment

import android.content.DialogInterface
import androidx.preference.Preference

/**
 * Cancel of the wake-resource retry dialog: the wake switch goes back to off.
 */
class PreferenceCancelListener(
    val fragment: SettingsFragment,
    val preference: Preference
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        fragment.PreferenceRestoreCoroutine(preference, false, fragment)
    }
}
