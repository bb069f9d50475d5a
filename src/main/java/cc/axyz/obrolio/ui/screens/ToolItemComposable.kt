/*
 * Renders one McpTool by delegating straight to ToolItem.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.runtime.Composable
import cc.axyz.obrolio.ui.model.McpTool

@Composable
fun ToolItemComposable(
    tool: McpTool,
) {
    ToolItem(tool = tool)
}
