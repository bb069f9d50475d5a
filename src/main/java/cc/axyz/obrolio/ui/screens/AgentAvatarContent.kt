/*
 * Renders an agent's avatar by passing the agent and size straight to AgentIcon.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.runtime.Composable
import cc.axyz.obrolio.ui.model.AgentItem
import androidx.compose.ui.unit.Dp

@Composable
fun AgentAvatarContent(agent: AgentItem, size: Dp) {
    AgentIcon(agent = agent, size = size)
}
