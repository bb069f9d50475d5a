/*
 * Restarts the server. It stops the current launcher and cancels the restart loop, then waits
 * until both have ended. After a one-second pause it launches a fresh ServerStarter loop on the IO
 * dispatcher and keeps its job in LogRingBuffer.
 */
package cc.axyz.obrolio.tools

import cc.obrolio.ObroLioApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object ServerWatchdog {
    suspend fun watch(scope: CoroutineScope) {
        LogRingBuffer.launcher?.stop()
        LogRingBuffer.job?.cancel()
        // Polls every 200 ms. If the caller's scope is cancelled the wait ends early, and the
        // check below may then still see the job as active and skip the restart.
        while (LogRingBuffer.job?.isActive == true && scope.isActive) delay(200)
        // 等待上一个进程结束；尚无 runner 时继续等待
        while (LogRingBuffer.launcher.let { it != null && it.runner?.finished != true }) delay(200)
        delay(1_000)
        if (LogRingBuffer.job?.isActive != true) {
            // Throws if the application reference is null or has been cleared.
            val application = ObroLioApplication.instanceRef.get()!!
            LogRingBuffer.job =
                CoroutineScope(Dispatchers.IO)
                    .launch { ServerStarter.start(this, application) }
        }
    }
}
