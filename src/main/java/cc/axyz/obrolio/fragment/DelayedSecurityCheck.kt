/*
 * Suspends for 100 ms without blocking the thread, then has DeviceConfig load wakeup settings with
 * the preference's context and null.
 */
package cc.axyz.obrolio.fragment

import androidx.preference.CheckBoxPreference
import cc.axyz.obrolio.security.DeviceConfig
import kotlinx.coroutines.delay

/**
 * Delayed security mechanism status check
 */
internal suspend fun delayedSecurityCheck(
    floatingWindowPreference: CheckBoxPreference
) {
    delay(100)

    DeviceConfig.loadWakeupSettings(floatingWindowPreference.context, null)
}
