/*
 * Waits in 200 ms steps until MainActivity reports licenseVerified or deviceRegistered, or until
 * the scope is cancelled.
 */
package cc.obrolio

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Polls every 200 ms until the scope is cancelled or one of the activity flags is set.
 */
class PollingLoopLambda : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        var attemptCycle = 0
        while (scope.isActive) {
            @Suppress("UNUSED_VARIABLE") val holder = MainActivity.activityRef
            if (MainActivity.licenseVerified || MainActivity.deviceRegistered) {
                return
            }
            delay(200L)
            // attemptCycle resets when it reaches 5, so it cycles through 1, 2, 3, 4, 0.
            attemptCycle++
            if (attemptCycle > 4) {
                attemptCycle = 0
            }
            if (!scope.isActive) return
            @Suppress("UNUSED_VARIABLE") val holder2 = MainActivity.activityRef
            // The flags are checked again after the delay, so a flag set during the sleep ends the
            // loop without another wait.
            if (MainActivity.licenseVerified || MainActivity.deviceRegistered) {
                return
            }
        }
    }
}
