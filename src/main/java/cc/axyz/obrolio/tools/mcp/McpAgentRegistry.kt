package cc.axyz.obrolio.tools.mcp

import cc.axyz.obrolio.ui.model.AgentData
import cc.axyz.obrolio.ui.model.McpServerItem

/**
 * In-memory view of the local agents (by name), the hub's MCP servers (by id) and, for each
 * server id, the names of the agents that use it. AgentStore fills it.
 */
object McpAgentRegistry {
    val agents = LinkedHashMap<String, AgentData>()
    val servers = LinkedHashMap<String, McpServerItem>()
    val toolAgents = HashMap<String, MutableSet<String>>()

    fun findAgent(name: String): AgentData? = agents[name]

    fun listServers(): List<McpServerItem> = servers.values.toList()
}
