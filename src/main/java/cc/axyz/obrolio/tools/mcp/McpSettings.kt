package cc.axyz.obrolio.tools.mcp

import cc.axyz.obrolio.plugin.util.ProotLauncher
import kotlinx.coroutines.Job

/**
 * Where the local MCP hub listens and the jobs that run and watch it. port and token are set by
 * McpHubManager.setupEnvironment each time the hub starts.
 */
object McpSettings {
    @Volatile
    var port = 3000
    @Volatile
    var token = ""
    val hubManager = McpHubManager()
    val instance: McpHubManager get() = hubManager
    @Volatile
    var mcpHubJob: Job? = null
    @Volatile
    var mcpHubMonitorJob: Job? = null
    @Volatile
    var launcherStatus: ProotLauncher? = null
    // Badge colours of the server rows, taken in turn.
    val colors = listOf(0xFF42A5F5, 0xFF66BB6A, 0xFFFFA726, 0xFFAB47BC, 0xFFEF5350, 0xFF26A69A)

    suspend fun addServer(
        name: String,
        command: String,
        url: String,
        type: String,
        args: List<String>,
        env: Map<String, String>
    ): Pair<Boolean, String?> = hubManager.addServer(name, command, url, type, args, env)
}
