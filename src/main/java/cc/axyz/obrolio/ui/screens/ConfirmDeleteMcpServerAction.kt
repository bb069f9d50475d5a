/*
 * Confirms deletion of the server held in the shared deletion state: removal runs in the view
 * model's coroutine scope, while the state is cleared at once.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewModelScope
import cc.axyz.obrolio.ui.model.McpServerItem
import cc.axyz.obrolio.ui.model.McpServerViewModel
import cc.axyz.obrolio.ui.model.removeServer
import kotlinx.coroutines.launch

// 内部类：确认删除MCP服务器动作
class ConfirmDeleteMcpServerAction(
    private val viewModel: McpServerViewModel,
    private val deleteMcpServer: MutableState<McpServerItem?>
) : () -> Unit {
    override fun invoke() {
        // The id is read before the state is cleared; with no target set, the !! throws.
        val id = deleteMcpServer.value!!.id
        viewModel.viewModelScope.launch {
            viewModel.removeServer(id)
        }
        deleteMcpServer.value = null
    }
}
