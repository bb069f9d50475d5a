/*
 * Syncs agents with a dialog selection for one MCP server item: each stored agent gains or loses
 * the item's id in its tools to match the chosen names, then the view model refreshes and the
 * shared dialog state is cleared.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.runtime.MutableState
import cc.axyz.obrolio.tools.mcp.AgentStore
import cc.axyz.obrolio.ui.model.McpServerItem
import cc.axyz.obrolio.ui.model.McpServerViewModel

// 内部类：添加工具到智能体动作
class AddToolToAgentsAction(
    private val currentItem: McpServerItem,
    private val viewModel: McpServerViewModel,
    private val showAddToAgentDialogFor: MutableState<McpServerItem?>
) : (Set<String>) -> Unit {
    override fun invoke(selectedAgentIds: Set<String>) {
        // 通过 AgentStore 直接更新各智能体的 tools 字段
        val target = currentItem
        val selectedSet = HashSet(selectedAgentIds.toList())
        AgentStore.listAgents().forEach { agentData ->
            val shouldContain = agentData.name in selectedSet
            val contains = agentData.tools.contains(target.id)
            // Agents already in the desired state are skipped and not saved again.
            if (shouldContain && !contains) {
                AgentStore.saveAgent(agentData.copy(tools = agentData.tools + target.id))
            } else if (!shouldContain && contains) {
                AgentStore.saveAgent(agentData.copy(tools = agentData.tools - target.id))
            }
        }
        // 通知 VM 刷新
        viewModel.refresh()
        showAddToAgentDialogFor.value = null
    }
}
