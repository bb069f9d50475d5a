/*
 * Emits an avatar picker action with the named agent's id, if found.
 */
package cc.axyz.obrolio.ui.model

import cc.axyz.obrolio.tools.mcp.AgentStore

suspend fun AgentViewModel.emitAgentSelected(agentName: String) {
    AgentStore.findAgent(agentName)?.let { agent ->
        events.emit(AvatarPickerAction(agent.id))
    }
}
