/*
 * Bundles a built-in tool group's identity, enabled flag, tool names, registry setup and enable
 * hook.
 */
package cc.axyz.obrolio.mcp

import cc.axyz.obrolio.mcp.board.BoardRegistry

data class BuildInTool(
    val key: String,
    val name: String,
    val description: String,
    var enabled: Boolean,
    val toolNames: List<String>,
    val initAction: (BoardRegistry) -> Unit,
    val enabledAction: suspend (Boolean) -> Boolean = { true },
)
