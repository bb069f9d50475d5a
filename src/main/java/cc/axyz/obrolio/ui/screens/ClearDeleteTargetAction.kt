/*
 * Clears the pending deletion target to null, dismissing the confirmation without removing any
 * server.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.runtime.MutableState
import cc.axyz.obrolio.ui.model.McpServerItem

// 内部类：清除删除目标动作
class ClearDeleteTargetAction(
    private val deleteMcpServer: MutableState<McpServerItem?>
) : () -> Unit {
    override fun invoke() { deleteMcpServer.value = null }
}
