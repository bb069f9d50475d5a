/*
 * Holds a server tool's id, name and description, where the description defaults to the name.
 */
package cc.axyz.obrolio.ui.model

data class McpServerTool(
    val id: String,
    val name: String,
    val description: String = name,
)
