/*
 * Holds a tool's id, title and description as a plain value type. MarketItem keeps a list of
 * these.
 */
package cc.axyz.obrolio.ui.screens

data class ToolsItem(
    val id: String,
    val title: String,
    val description: String
)
