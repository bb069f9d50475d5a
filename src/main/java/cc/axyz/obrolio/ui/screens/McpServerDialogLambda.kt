/*
 * Wraps a call to the delete dialog for one MCP server in a composable function object that keeps
 * the dismiss and confirm callbacks, server item and theme flag.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.runtime.Composable
import cc.axyz.obrolio.ui.model.McpServerItem

/** Recomposition callback for [DeleteMcpServerDialog] */
private class McpServerDialogLambda(
    private val onDismissRequest: () -> Unit,
    private val onConfirm: () -> Unit,
    private val mcpServerItem: McpServerItem,
    private val isDarkTheme: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Arguments go by position, so their order alone decides which parameter of the dialog
        // each value fills.
        DeleteMcpServerDialog(
            onDismissRequest,
            onConfirm,
            mcpServerItem,
            isDarkTheme
        )
    }
}
