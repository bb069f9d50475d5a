/*
 * Holds a tool's id, name and description, and each of the three must be given.
 */
package cc.axyz.obrolio.ui.model

data class McpTool(
    val id: String,
    val name: String,
    val description: String
)
