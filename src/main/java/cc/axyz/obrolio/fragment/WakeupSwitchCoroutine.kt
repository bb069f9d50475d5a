/*
 * Applies a wakeup toggle. Turning it on hands off to checkKwsModelOnMain on the main dispatcher.
 * Turning it off restores the preference to unchecked, reloads DeviceConfig.wakeupOpen from
 * "dialog_wakeup_open", and stops the shared AudioEngine.
 */
package cc.axyz.obrolio.fragment

import android.content.Context
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import cc.axyz.obrolio.audio.impl.AudioEngine
import cc.axyz.obrolio.security.DeviceConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 唤醒开关处理逻辑
 */
internal suspend fun SettingsFragment.WakeupSwitchCoroutine(
    open: Boolean,
    fragment: SettingsFragment,
    context: Context,
    preference: Preference
) {
    if (open) {
        // 切换到主线程执行
        withContext(Dispatchers.Main) {
            fragment.checkKwsModelOnMain(context, preference)
        }
    } else {
        fragment.PreferenceRestoreCoroutine(preference, false, fragment)

        // 从偏好设置同步唤醒开关状态
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // A missing key yields false.
        DeviceConfig.wakeupOpen.set(sharedPreferences.getBoolean("dialog_wakeup_open", false))
        DeviceConfig.wakeupOpen.toString()

        // 确保AudioEngine实例已初始化
        if (AudioEngine.instance == null) {
            AudioEngine.instance = AudioEngine(context)
        }
        AudioEngine.instance!!.stop()
    }
}
