/*
 * Shows the MCP hub servers as a list and drives the edit dialog through the caller's states. Row
 * callbacks set editMcpServer or deleteMcpServer, seed the add-to-agent selection from the
 * server's current agents, or launch serverRefreshTask for the server's id on the view model
 * scope. While editMcpServer is set, the server's node from viewModel.config is wrapped as
 * {"mcpServers":{id:{...}}} and shown in the JSON editor. Saving there launches SaveConfigJob with
 * the edited text.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import cc.axyz.obrolio.ui.model.McpServerItem
import cc.axyz.obrolio.ui.model.McpServerViewModel
import cc.axyz.obrolio.ui.model.SaveConfigJob
import cc.axyz.obrolio.ui.model.serverRefreshTask
import com.google.common.util.concurrent.AppState
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun McpServerListContent(
    paddingValues: PaddingValues,
    viewModel: McpServerViewModel,
    isDarkTheme: Boolean,
    mcpServerItemsState: State<List<McpServerItem>>,
    editMcpServer: MutableState<McpServerItem?>,
    deleteMcpServer: MutableState<McpServerItem?>,
    tempSelectedAgentsInDialog: MutableState<Set<String>>,
    showAddToAgentDialogFor: MutableState<McpServerItem?>
) {
    val mcpServerItems = mcpServerItemsState.value

    // The empty message sits in a Box, and the LazyColumn below is still composed with no rows, so
    // both take the same space.
    if (mcpServerItems.isEmpty()) {
        Box(
            modifier = Modifier.fillMaxSize().padding(paddingValues),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "没有MCP Servers, 请添加",
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }

    LazyColumn(
        modifier = Modifier.padding(paddingValues).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Rows are keyed by server id, so ids must be unique. Each row is read by index from the
        // list snapshot taken above.
        items(
            count = mcpServerItems.size,
            key = { mcpServerItems[it].id }
        ) { index ->
            val item = mcpServerItems[index]
            McpListItem(
                item = item,
                onUpdateAgents = { },
                onEdit = { editMcpServer.value = item },
                onEnable = { viewModel.viewModelScope.launch { viewModel.serverRefreshTask(item.id) } },
                onDelete = { deleteMcpServer.value = item },
                onShowAddToAgentDialog = { server ->
                    // 打开多选弹窗, 预勾选当前已加入的 Agent
                    tempSelectedAgentsInDialog.value = server.addedToAgents.map { it.id }.toSet()
                    showAddToAgentDialogFor.value = server
                }
            )
        }
    }

    // 编辑弹窗
    if (editMcpServer.value != null) {
        // The enclosing check has just read this state as non-null during the same composition.
        val item = editMcpServer.value!!
        val config = viewModel.config
        // This needs both a loaded config and an entry under this id. For example, an id that
        // config lacks gives null, and the request is then dropped below.
        val serverJson = if (config != null && config.has(item.id)) {
            // The "enabled" key is removed from a copy of the node stored in viewModel.config, so the
            // edit text never contains it.
            val node = viewModel.config?.getJSONObject(item.id)?.let { JSONObject(it.toString()) }?.apply { remove("enabled") }
            JSONObject().apply { put("mcpServers", JSONObject().apply { put(item.id, node) }) }
                .toString(2).replace("\\/", "/")
        } else {
            null
        }
        if (serverJson != null) {
            // The save is launched and the dialog closes at once, without waiting for it to
            // finish.
            AppState(
                onDismiss = { editMcpServer.value = null },
                onSave = { newConfig ->
                    viewModel.viewModelScope.launch { SaveConfigJob(viewModel, newConfig)() }
                    editMcpServer.value = null
                },
                json = serverJson,
                isDarkTheme = isDarkTheme
            )
        } else {
            // With no config entry for this id, the edit request is cleared and no dialog is
            // shown.
            editMcpServer.value = null
        }
    }
}
