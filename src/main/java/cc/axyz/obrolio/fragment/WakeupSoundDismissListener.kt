/*
 * When the wakeup-sound chooser closes, saves the selected index, shows it one-based in the
 * summary, then reloads DeviceConfig's wakeup settings and the sounds so the choice takes effect.
 */
package cc.axyz.obrolio.fragment

import android.content.Context
import android.content.DialogInterface
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceManager
import cc.obrolio.VoiceController
import cc.axyz.obrolio.security.DeviceConfig
import kotlin.jvm.internal.Ref

class WakeupSoundDismissListener(
    private val context: Context,
    private val selectedIndex: Ref.IntRef,
    private val fragment: SettingsFragment
) : DialogInterface.OnDismissListener {

    /**
     * Runs on every dismissal, so closing without tapping saves the current index unchanged.
     */
    override fun onDismiss(dialogInterface: DialogInterface) {
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit()
            .putInt("dialog_wakeup_sound_index", selectedIndex.element)
            .apply()

        fragment.findPreference<CheckBoxPreference>("dialog_wakeup_sound")?.summary =
            "已选择: 提示音${selectedIndex.element + 1}"

        DeviceConfig.loadWakeupSettings(context, null)

        VoiceController.instanceLazy.value.initSounds()
    }
}
