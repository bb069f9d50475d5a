package cc.axyz.obrolio.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

/** MCP server data class */
data class McpServer(
    val id: String,
    val name: String,
    val icon: ImageVector,
    val isEnabled: Boolean
)
