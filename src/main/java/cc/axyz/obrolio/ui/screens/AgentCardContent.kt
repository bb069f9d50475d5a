/*
 * Holds one MCP server item and its callbacks so that a card can be passed around as an object.
 * Invoking it renders McpListItem with the stored item and forwards every callback unchanged.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.runtime.Composable
import cc.axyz.obrolio.ui.model.AgentItem
import cc.axyz.obrolio.ui.model.McpServerItem

@Suppress("ktlint:standard:function-naming")
class AgentCardContent(
    private val item: McpServerItem,
    private val onUpdateAgents: (List<AgentItem>) -> Unit,
    private val onEdit: () -> Unit,
    private val onEnable: () -> Unit,
    private val onDelete: () -> Unit,
    private val onShowAddToAgentDialog: (McpServerItem) -> Unit,
) {
    @Composable
    operator fun invoke() {
        // No callback is wrapped or filtered here; each one reaches McpListItem exactly as it was
        // given to the constructor.
        McpListItem(
            item = item,
            onUpdateAgents = onUpdateAgents,
            onEdit = onEdit,
            onEnable = onEnable,
            onDelete = onDelete,
            onShowAddToAgentDialog = onShowAddToAgentDialog,
        )
    }
}
