/*
 * Keeps the server script running inside proot. Each pass runs start.sh in the server directory
 * and routes stdout and stderr into the log ring buffer. One second after run returns it starts
 * the script again, until the scope is cancelled.
 */
package cc.axyz.obrolio.tools

import cc.obrolio.ObroLioApplication
import cc.axyz.obrolio.plugin.util.ProotLauncher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

object ServerStarter {
    suspend fun start(scope: CoroutineScope, application: ObroLioApplication) {
        while (scope.isActive) {
            // Storing the launcher in LogRingBuffer lets ServerWatchdog stop the current process.
            ProotLauncher(
                application,
                listOf("bash", "start.sh"),
                "proot/obrolio-esp32-server",
                "/opt/obrolio-esp32-server",
                stdoutHandler = OutputLogWriter,
                stderrHandler = ErrorLogWriter,
            ).also { LogRingBuffer.launcher = it }.run()
            delay(1_000)
        }
    }
}
