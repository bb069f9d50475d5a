/*
 * Re-enables a preference and sets its checkbox to the given state while fragment.settingsListener
 * is detached, then reattaches that listener. The checked state is applied only to
 * CheckBoxPreference instances.
 */
package cc.axyz.obrolio.fragment

import androidx.preference.CheckBoxPreference
import androidx.preference.Preference

/**
 * 恢复偏好设置状态
 */
internal fun SettingsFragment.PreferenceRestoreCoroutine(preference: Preference, checked: Boolean, fragment: SettingsFragment) {
    // 暂时移除监听器
    preference.isEnabled = true
    preference.onPreferenceChangeListener = null
    // 恢复开关状态
    (preference as? CheckBoxPreference)?.let { ref ->
        ref.isChecked = checked
    }
    // 恢复监听器
    preference.onPreferenceChangeListener = fragment.settingsListener
}
