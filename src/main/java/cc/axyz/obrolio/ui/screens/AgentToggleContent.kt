/*
 * Forwards the agent, its selection state and toggle callback unchanged to AgentSelectionRow,
 * adding nothing of its own.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.runtime.Composable
import cc.axyz.obrolio.ui.model.AgentItem

@Composable
fun AgentToggleContent(agent: AgentItem, isSelected: Boolean, onToggle: () -> Unit) {
    AgentSelectionRow(
        agent = agent,
        isSelected = isSelected,
        onToggle = onToggle
    )
}
