/*
 * Renders the agent create/edit form as one scrolling column of name, prompt, memory, voice, MCP
 * server and built-in tool sections. Each edit callback writes the new value into the screen-level
 * state holder passed in and also into viewModel.agentState through a data-class copy, so the two
 * stay equal. The voice row and both MCP server actions leave the screen through onNavigateAction
 * with a route string and a null argument. Because the class implements the composable
 * (PaddingValues) -> Unit type, an instance can be handed over as ready-made content that takes
 * the scaffold's padding.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import cc.axyz.obrolio.ui.model.AgentData
import cc.axyz.obrolio.ui.model.AgentViewModel
import cc.axyz.obrolio.ui.model.emitAgentSelected
import java.io.File
import kotlinx.coroutines.launch

// Scaffold content of the agent create/edit screen.
class CreateAgentBody(
    private val agentNameMaxLength: Int,
    private val isCreate: Boolean,
    private val agentName: MutableState<String>,
    private val avatarFile: androidx.compose.runtime.State<File?>,
    private val viewModel: AgentViewModel,
    private val promptMaxLength: Int,
    private val prompt: MutableState<String>,
    private val memoryMaxLength: Int,
    private val memory: MutableState<String>,
    private val onNavigateAction: (String, Any?) -> Unit,
    private val agentData: androidx.compose.runtime.State<AgentData>,
    private val mcpOverallEnabled: MutableState<Boolean>,
    private val mcpServersList: androidx.compose.runtime.State<List<McpServer>>,
    private val builtInTools: List<ToolItemData>,
    private val toolBuiltInChecked: MutableState<Boolean>
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(paddingValues: PaddingValues) {
        // The scaffold padding is applied before the horizontal 16dp, so insets from the bars come
        // first, and every item is spaced 16dp from the next.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            item(content = CreateAgentScreenSingletons.lazySpacerItemLambda)

            item {
                // The wrapper returns a composable lambda, hence the trailing call; the first
                // callback handles typing, the second handles selection.
                NameInputDialogLambda(
                    agentName.value,
                    agentNameMaxLength,
                    isCreate,
                    avatarFile.value,
                    { newName ->
                        agentName.value = newName
                        // agentState is replaced by a copy rather than changed in place, so its
                        // holder receives a new value with only the name field different.
                        viewModel.agentState.value =
                            viewModel.agentState.value.copy(name = newName)
                    },
                    {
                        // The name is read into a local before launching, so the coroutine emits
                        // the name as it was at click time, not whatever agentName holds when the
                        // coroutine runs.
                        val nameForLamb = agentName.value
                        viewModel.viewModelScope.launch {
                            viewModel.emitAgentSelected(nameForLamb)
                        }
                    }
                )()
            }

            item {
                PromptInputWrapper(
                    prompt.value,
                    promptMaxLength,
                    Modifier.padding(0.dp),
                    { newPrompt ->
                        prompt.value = newPrompt
                        // Same dual write as the name: local prompt state and agentState.prompt
                        // are updated together on every keystroke.
                        viewModel.agentState.value =
                            viewModel.agentState.value.copy(prompt = newPrompt)
                    }
                )()
            }

            item {
                MemoryInputLambda(
                    memory.value,
                    memoryMaxLength,
                    Modifier,
                    { newMemory ->
                        memory.value = newMemory
                        // Memory follows the same pattern, so agentState always holds the latest
                        // memory text shown in the field.
                        viewModel.agentState.value =
                            viewModel.agentState.value.copy(memory = newMemory)
                    }
                )()
            }

            item {
                Row(
                    modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("🔊 当前音色:")
                    TextButton(onClick = { onNavigateAction("agent_voice", null) }) {
                        // A null voice makes voice?.name null, which isNullOrEmpty treats like an
                        // empty name, so both cases fall through to the fallback label.
                        val voice = agentData.value.voice
                        val label = if (!voice?.name.isNullOrEmpty()) {
                            agentData.value.voice?.name
                        } else {
                            "默认音色"
                        }
                        // label is typed as nullable, but it is non-null on both branches here, so
                        // toString only satisfies the Text signature.
                        Text(label.toString())
                        Spacer(modifier = androidx.compose.ui.Modifier.width(8.dp))
                        Text("[点击设置]")
                    }
                }
            }

            item(content = CreateAgentScreenSingletons.lazySectionItemLambda)

            item {
                // The overall switch only flips the local flag; it does not touch
                // agentState.tools.
                mcpToolSection(
                    isOverallMcpEnabled = mcpOverallEnabled.value,
                    onOverallSwitchChanged = { mcpOverallEnabled.value = it },
                    mcpServerList = mcpServersList.value,
                    onMcpServerSwitchChanged = { server, isChecked ->
                        val targetId = server.id
                        val updated = viewModel.serverList.value.map {
                            // Only the toggled server is rebuilt with its id, name and icon kept
                            // and the new flag; all others are reused unchanged. Example: servers
                            // a (on) and b (off), toggling b on gives tools [a, b].
                            if (it.id == targetId) McpServer(it.id, it.name, it.icon, isChecked) else it
                        }
                        viewModel.serverList.value = updated
                        // The nav graph reloads the switches from agentState.tools on coming back.
                        viewModel.agentState.value =
                            viewModel.agentState.value.copy(tools = updated.filter { it.isEnabled }.map { it.id })
                    },
                    onAddMcpServerClick = {
                        onNavigateAction("mcp_server_list", null)
                    },
                    onMcpServerItemClick = {
                        onNavigateAction("mcp_server_list", null)
                    }
                )
            }

            item {
                BuiltInToolsSectionWrapper(
                    toolBuiltInChecked.value,
                    { isChecked ->
                        toolBuiltInChecked.value = isChecked
                        // The whole toolsBuildIn list is replaced by the titles of items whose own
                        // checkbox state is true. Example: three tools with the first and third
                        // checked gives [first, third], regardless of the previous list.
                        val activeTitles = builtInTools
                            .filter { it.isChecked.value }
                            .map { it.title }
                        // toolBuiltInChecked 变化时同步到 agentState.toolsBuildIn
                        val activeList = activeTitles.toString()
                        viewModel.agentState.value = viewModel.agentState.value.copy(toolsBuildIn = activeTitles)
                    },
                    { toolInfo, isChecked ->
                        val toolId = toolInfo.title
                        // The title is added only when absent, so repeated checks never create
                        // duplicates.
                        if (isChecked && !viewModel.agentState.value.toolsBuildIn.contains(toolId)) {
                            viewModel.agentState.value =
                                viewModel.agentState.value.copy(toolsBuildIn = viewModel.agentState.value.toolsBuildIn + toolId)
                        }
                        // Removal happens only when the title is present, so unchecking an
                        // unlisted tool leaves agentState unchanged.
                        if (!isChecked && viewModel.agentState.value.toolsBuildIn.contains(toolId)) {
                            viewModel.agentState.value =
                                viewModel.agentState.value.copy(toolsBuildIn = viewModel.agentState.value.toolsBuildIn - toolId)
                        }
                    },
                    builtInTools
                )()
            }

            // The final item is a shared lambda held in the singleton object, drawn after the tool
            // sections.
            item { CreateAgentScreenSingletons.agentScreenSlotLambda4() }
        }
    }
}
