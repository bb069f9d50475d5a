/*
 * Renders the bottom action row of the agent editor. The confirm action builds an AgentData from
 * the edited fields plus the stored record and selects it in the view model. The other action asks
 * the view model to reload. Both run in the view model's coroutine scope, so they can outlive this
 * composable.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.viewModelScope
import cc.axyz.obrolio.ui.model.AgentData
import cc.axyz.obrolio.ui.model.AgentViewModel
import cc.axyz.obrolio.ui.model.emitReload
import cc.axyz.obrolio.ui.model.select
import kotlinx.coroutines.launch

class CreateAgentScreenContent(
    private val createAble: Boolean,
    private val isCreate:Boolean,
    private val builtInTools: List<ToolItemData>,
    private val agentData: State<AgentData>,
    private val agentName: MutableState<String>,
    private val prompt: MutableState<String>,
    private val memory: MutableState<String>,
    private val mcpServersList: State<List<McpServer>>,
    private val mcpOverallEnabled: MutableState<Boolean>,
    private val viewModel: AgentViewModel,
) {

    @Composable
    operator fun invoke() {
        // Both lambdas read state only when they are invoked, so they see the latest edits.
        bottomActions(
            createAble,
            {
                // Id, voice and filePath carry over from the stored agent. MCP tools need both the
                // server flag and the master switch: with three servers, two enabled and the
                // switch off, tools is empty.
                val data = agentData.value
                // vad and the trailing field keep their constructor defaults
                val selectedAgent = AgentData(
                    id = data.id,
                    name = agentName.value,
                    prompt = prompt.value,
                    memory = memory.value,
                    voice = data.voice,
                    toolsBuildIn = builtInTools.filter { it.isChecked.value }.map { it.title },
                    tools = mcpServersList.value.filter { it.isEnabled && mcpOverallEnabled.value }.map { it.id },
                    filePath = data.filePath
                )


                // Selection suspends, so it is launched rather than called from the click.
                viewModel.viewModelScope.launch { viewModel.select(selectedAgent) }

            },
            {
                viewModel.viewModelScope.launch { viewModel.emitReload() }
            },
            isCreate
        )

    }

}
