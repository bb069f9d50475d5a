/*
 * Keeps the MCP hub process running: run prepares the environment once, then keeps starting
 * start.sh inside the proot/mcphub rootfs while the scope is active.
 */
package cc.axyz.obrolio.tools.mcp

import cc.obrolio.ObroLioApplication
import cc.axyz.obrolio.plugin.util.ProotLauncher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

object McpHubRunner {

    suspend fun run(scope: CoroutineScope, context: ObroLioApplication) {
        McpSettings.hubManager.setupEnvironment(context)
        while (scope.isActive) {
            // Each launcher is stored in McpSettings.launcherStatus before it runs. Its output is
            // discarded, and the next one starts one second after run returns.
            ProotLauncher(
                context = context,
                cmd = listOf("bash", "start.sh"),
                rootfs = "proot/mcphub",
                workDir = "/app",
                stdoutHandler = { },
                stderrHandler = { }
            ).also { McpSettings.launcherStatus = it }.run()
            delay(1000)
        }
    }

}
