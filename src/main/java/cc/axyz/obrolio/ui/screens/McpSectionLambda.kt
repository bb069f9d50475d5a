/*
 * Bundles the MCP section's enabled flag, server list and callbacks into a composable lambda that
 * renders mcpToolSection with them.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

internal class McpSectionLambda(
    private val checked: Boolean,
    private val onCheckedChange: (Boolean) -> Unit,
    private val mcpServers: List<McpServer>,
    private val onMcpServerCheckedChange: (McpServer, Boolean) -> Unit,
    private val onAddMcpServers: () -> Unit,
    private val onBrowseAndAddMcpServers: () -> Unit
) : @Composable (Composer?, Int) -> Unit {
    /**
     * Arguments are passed by position, so their order here must match mcpToolSection's parameter
     * order.
     */
    @Composable
    override fun invoke(p0: Composer?, p1: Int) = mcpToolSection(
        checked,
        onCheckedChange,
        mcpServers,
        onMcpServerCheckedChange,
        onAddMcpServers,
        onBrowseAndAddMcpServers,
    )
}
