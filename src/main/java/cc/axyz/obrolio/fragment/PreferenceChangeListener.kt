/*
 * Handles checkbox changes on the settings screen, with mode picking the setting: 0 wakeup sound,
 * 1 vibration, 2 a preference passed to shizukuPreferenceHandler, 3 the recorder service, anything
 * else a recheck. Every branch returns true, so the new value is always stored. Follow-up work
 * runs in coroutines on the fragment's lifecycleScope, so it is cancelled if the fragment is
 * destroyed.
 */
package cc.axyz.obrolio.fragment

import android.app.Service
import androidx.lifecycle.lifecycleScope
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import cc.obrolio.ExitDialogListener
import cc.obrolio.R
import cc.obrolio.RecorderService
import cc.obrolio.ObroLioApplication
import cc.axyz.obrolio.activity.SettingsActivity
import cc.axyz.obrolio.security.DeviceConfig
import cc.axyz.obrolio.utils.FileUtils
import cc.axyz.obrolio.utils.Utils
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

class PreferenceChangeListener(
    private val fragment: SettingsFragment,
    private val preference: CheckBoxPreference,
    private val mode: Int
) : Preference.OnPreferenceChangeListener {

    /**
     * Shorthand for the vibration branch, mode 1.
     */
    constructor(preference: CheckBoxPreference, fragment: SettingsFragment) : this(fragment, preference, 1)

    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        when (mode) {
            0 -> {
                // newValue must be a Boolean here; anything else throws ClassCastException.
                if (newValue as Boolean) {
                    val context = this.preference.context
                    val storedIndex = DeviceConfig.wakeupSoundIndex
                    val entries = fragment.resources.getStringArray(R.array.notification_list)
                    // The IntRef is shared by the choice lambda and the dismiss listener; starting
                    // at the stored index means dismissing without tapping keeps the old choice.
                    val selectedIndex = Ref.IntRef().apply { element = storedIndex }
                    
                    MaterialAlertDialogBuilder(context)
                        .setTitle("请选择")
                        .setSingleChoiceItems(entries, storedIndex) { _, which ->
                            selectedIndex.element = which
                        }
                        .setPositiveButton("确定", ExitDialogListener(4))
                        .setOnDismissListener(WakeupSoundDismissListener(context, selectedIndex, fragment))
                        .show()
                } else {
                    this.preference.setSummary("唤醒时播放声音 (已关闭)")
                }
                // Launched right after show() returns, not after the dialog closes, and for both
                // on and off.
                fragment.lifecycleScope.launch {
                    delayedSecurityCheck(this@PreferenceChangeListener.preference)
                }
                return true
            }
            1 -> {
                if (newValue as Boolean) {
                    val fileUtils = Utils.extractor
                    val context = this.preference.context
                    // Gives a 100 ms vibration as a preview when the option is turned on.
                    FileUtils.vibrate(context, 100L)
                    this.preference.setSummary("唤醒时触发设备震动 (已开启)")
                } else {
                    this.preference.setSummary("唤醒时触发设备震动 (已关闭)")
                }
                fragment.lifecycleScope.launch {
                    delayedSecurityCheck(this@PreferenceChangeListener.preference)
                }
                return true
            }
            2 -> {
                val appInstance = ObroLioApplication.instance.get()
                // With the application reference cleared nothing happens, yet true is still
                // returned so the checkbox flips.
                if (appInstance != null) {
                    // This is the preference parameter, not the field; it is disabled before the
                    // handler is launched.
                    preference.setEnabled(false)
                    fragment.lifecycleScope.launch {
                        shizukuPreferenceHandler(newValue, fragment, preference, this@PreferenceChangeListener.preference)
                    }
                }
                return true
            }
            3 -> {
                if (newValue as Boolean) {
                    (fragment.activity as SettingsActivity?)?.startRecorderService(fragment.permissionHandler1)
                } else {
                    val context = this.preference.context
                    // Stopping only happens when a live service is referenced; otherwise only the
                    // checkbox changes.
                    val service = RecorderService.serviceRef.get()
                    val recorderService = service as RecorderService?
                    if (recorderService != null) {
                        // Removes the notification, stops the service, then releases its CPU lock.
                        recorderService.stopForeground(Service.STOP_FOREGROUND_REMOVE)
                        recorderService.stopSelf()
                        recorderService.releaseCpuLock()
                    }
                }
                return true
            }
            else -> {
                fragment.lifecycleScope.launch {
                    delayedSecurityRecheck(this@PreferenceChangeListener.preference)
                }
                return true
            }
        }
    }
}
