/*
 * Holds one agent's UI state as mutable StateFlows, each exposed as a read-only flow, plus a
 * SharedFlow for one-off UI actions. Construction points the avatar at a jpg named by the agent id
 * under the app files directory. Extension functions elsewhere in this package fill the server
 * list, loading and error flows.
 */
package cc.axyz.obrolio.ui.model

import androidx.lifecycle.ViewModel

import cc.obrolio.ObroLioApplication
import cc.axyz.obrolio.ui.screens.McpServer

import java.io.File

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

class AgentViewModel(
    agentData: AgentData = AgentData(
        id = "",
        name = ""
    )
) : ViewModel() {
    /**
     * With no replay or buffer, an action emitted while nothing collects is dropped.
     */
    val events = MutableSharedFlow<UiAction>()
    val eventFlow = events.asSharedFlow()
    val serverList = MutableStateFlow<List<McpServer>>(emptyList())
    val serverListFlow = serverList.asStateFlow()

    val agentState = MutableStateFlow(agentData)
    val agentStateFlow = agentState.asStateFlow()

    val avatarFile = MutableStateFlow<File?>(null)
    val avatarFileFlow = avatarFile.asStateFlow()

    val loading = MutableStateFlow(false)
    val loadingFlow = loading.asStateFlow()
    val error = MutableStateFlow<String?>(null)
    val errorFlow = error.asStateFlow()

    /**
     * Copied once from the constructor argument, so later changes to agentState do not update it.
     */
    var agentName = agentData.name
        init {
            val context = ObroLioApplication.instance.get()
            context?.let {
                // Only a path is built here; nothing checks that the file exists, and when get()
                // returns null, avatarFile stays null.
                val attachments = File(it.filesDir, "Agents/${agentData.id}.jpg")
                avatarFile.value = attachments
            }
        }
}
