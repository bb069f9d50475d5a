package cc.axyz.obrolio.tools.mcp

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Watches the running hub: every 5 s it reads the hub's server list again and replaces the
 * registry's servers, so agents and plugins see servers that were added, removed or changed
 * status. While the hub does not answer the registry stays empty. Nothing else in the app names
 * the interval (the server list's own poll is 1 s while it is shown); 5 s is a choice.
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
