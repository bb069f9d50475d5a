/*
 * Reacts to the Shizuku checkbox changing: true passes the preference to the fragment's
 * toggleShizuku, while false re-enables the checkbox, disconnects the application's Shizuku
 * connection and resets the floating-window summary.
 */
package cc.axyz.obrolio.fragment

import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import cc.obrolio.ObroLioApplication

internal suspend fun shizukuPreferenceHandler(
    newValue: Any?,
    fragment: SettingsFragment,
    preference: Preference,
    floatingWindowPreference: CheckBoxPreference
) {
    // newValue must be a non-null Boolean; null or any other type throws here before either branch
    // runs.
    val isEnabled = newValue as Boolean
    if (isEnabled) {
        fragment.toggleShizuku(
            preference as CheckBoxPreference
        )
    } else {
        // Re-enable the preference and release the application's Shizuku connection
        val shizukuPreference = preference as CheckBoxPreference
        try {
            shizukuPreference.isEnabled = true
            val application = ObroLioApplication.instance.get()
            if (application != null) {
                ShizukuController.disconnect(application.shizukuConnection)
            }
        } catch (e: Exception) {
            // Exceptions are only printed, so the summary below is still set even if re-enabling
            // or disconnecting fails.
            e.printStackTrace()
        }
        floatingWindowPreference.summary = "\u4f7f\u7528Shizuku\u670d\u52a1\u8fdb\u884c\u8bbe\u5907\u63a7\u5236\uff0c\u65e0\u9700root\u6743\u9650"
    }
}
