/*
 * Applies a chosen agent to an AgentViewModel: updates its name and security state, saves it,
 * marks it for reload and emits a reload event.
 */
package cc.axyz.obrolio.ui.model

import androidx.lifecycle.viewModelScope
import cc.obrolio.ObroLioApplication
import cc.axyz.obrolio.fragment.AgentStoreFragment
import cc.axyz.obrolio.security.SecurityState
import cc.axyz.obrolio.tools.mcp.AgentStore
import kotlinx.coroutines.launch

suspend fun AgentViewModel.select(agent: AgentData) {
    // An unchanged name skips to saving.
    if (agentName != agent.name) {
        // Follow the selection when the security state tracked the previous agent
        if (SecurityState.currentAgent == agentName) {
            // If the application is gone, agentName still changes but security state keeps the old
            // name.
            ObroLioApplication.instance.get()?.let { application ->
                SecurityState.setCurrentAgent(application, agent.name)
            }
        }
        agentName = agent.name
    }
    AgentStore.saveAgent(agent)
    AgentStoreFragment.needReload.add(agent.name)
    // Launched separately, so select does not wait for the emit.
    viewModelScope.launch { emitReload() }
}
