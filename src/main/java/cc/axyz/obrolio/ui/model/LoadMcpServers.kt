/*
 * Builds the agent's MCP server list from the registry and publishes it, raising loading for the
 * duration and setting error on failure.
 */
package cc.axyz.obrolio.ui.model

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Widgets

import cc.axyz.obrolio.tools.mcp.McpAgentRegistry
import cc.axyz.obrolio.ui.screens.McpServer

fun AgentViewModel.loadMcpServers() {
    loading.value = true
    error.value = null
    try {
        val serverList: List<McpServer> =
            McpAgentRegistry.listServers().map { server ->
                McpServer(
                    server.id,
                    server.name,
                    Icons.Filled.Widgets,
                    isEnabled = agentStateFlow.value.tools.contains(server.id),
                )
            }
        // "this" is needed because the local val shadows the property.
        this.serverList.value = serverList
    } catch (e: Exception) {
        error.value = "加载 MCP 服务器列表失败: ${e.localizedMessage}"
        // The list is cleared on failure, so entries from an earlier load are not shown.
        serverList.value = emptyList()
    } finally {
        loading.value = false
    }
}
