/*
 * Dismisses the add-to-agent dialog by setting the shared target item to null, without changing
 * any agent.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.runtime.MutableState
import cc.axyz.obrolio.ui.model.McpServerItem

// 内部类：清除添加到智能体目标动作
class ClearAddToAgentTargetAction(
    private val showAddToAgentDialogFor: MutableState<McpServerItem?>
) : () -> Unit {
    override fun invoke() {
        showAddToAgentDialogFor.value = null
    }
}
