/*
 * Captures one server, its parent's enabled flag and a toggle callback, then renders
 * mcpServerItemView with them, passed by position in that same order.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

internal class McpServerItemLambda(
    private val server: McpServer,
    private val parentMcpEnabled: Boolean,
    private val onCheckedChange: (Boolean) -> Unit
) : @Composable (Composer?, Int) -> Unit {
    @Composable
    override fun invoke(p0: Composer?, p1: Int): Unit = mcpServerItemView(
        server,
        parentMcpEnabled,
        onCheckedChange,
    )
}
