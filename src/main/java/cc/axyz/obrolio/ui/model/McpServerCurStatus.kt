package cc.axyz.obrolio.ui.model

/** Server status snapshot. */
data class McpServerCurStatus(val id: String, val text: String, val status: ServerStatus)
