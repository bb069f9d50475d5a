package cc.axyz.obrolio.tools.mcp

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Watches the running hub: every 5 s it reads the hub's server list again and replaces the
 * registry's servers, so agents and plugins see servers that were added, removed or changed
 * status. While the hub does not answer the registry stays empty.
 */
object McpHubMonitorTask {

    suspend fun run(scope: CoroutineScope) {
        while (scope.isActive) {
            delay(5_000)
            try {
                val list = McpSettings.hubManager.fetchServers()
                synchronized(McpAgentRegistry.servers) {
                    McpAgentRegistry.servers.clear()
                    list.forEach { McpAgentRegistry.servers[it.id] = it }
                }
            } catch (e: Exception) {
                Log.e("McpHubMonitorTask", "fetch servers", e)
            }
        }
    }
}
