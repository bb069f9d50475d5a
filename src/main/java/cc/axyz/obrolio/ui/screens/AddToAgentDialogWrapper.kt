/*
 * Passes each of its six arguments unchanged to AddToAgentDialog and holds no state of its own, so
 * any change to how selection or confirmation works belongs in that dialog.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.runtime.Composable
import cc.axyz.obrolio.ui.model.AgentItem
import cc.axyz.obrolio.ui.model.McpServerItem

@Composable
fun AddToAgentDialogWrapper(
    item: McpServerItem,
    builtInAgents: List<AgentItem>,
    customAgents: List<AgentItem>,
    initiallySelectedAgentIds: Set<String>,
    onDismiss: () -> Unit,
    onConfirm: (Set<String>) -> Unit,
) {
    AddToAgentDialog(
        item = item,
        builtInAgents = builtInAgents,
        customAgents = customAgents,
        initiallySelectedAgentIds = initiallySelectedAgentIds,
        onDismiss = onDismiss,
        onConfirm = onConfirm,
    )
}
