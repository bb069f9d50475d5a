package cc.axyz.obrolio.ui.model

import cc.axyz.obrolio.ui.screens.ToolsItem

/** Server row for the list screen. */
data class McpServerItem(
    val id: String, val initial: String, val name: String, val tools: List<ToolsItem>,
    val addedToAgents: List<AgentItem>, val status: ServerStatus, val color: Long, val enabled: Boolean
)
