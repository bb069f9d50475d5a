/*
 * Pauses the coroutine 100 ms, then reloads wakeup settings through DeviceConfig using the
 * checkbox preference's context and a null argument.
 */
package cc.axyz.obrolio.fragment

import androidx.preference.CheckBoxPreference
import cc.axyz.obrolio.security.DeviceConfig
import kotlinx.coroutines.delay

/**
 * Delayed security mechanism status re-check
 */
internal suspend fun delayedSecurityRecheck(
    floatingWindowPreference: CheckBoxPreference
) {
    delay(100)

    DeviceConfig.loadWakeupSettings(floatingWindowPreference.context, null)
}
