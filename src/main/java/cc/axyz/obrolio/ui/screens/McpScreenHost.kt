/*
 * A composable wrapper holds the view model, navigation callback and theme flag, and passes them
 * unchanged to McpScreen when invoked.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.runtime.Composable
import cc.axyz.obrolio.ui.model.McpServerViewModel

// 内部组件：MCP屏幕 - 包装原函数
class McpScreenHost(
    private val viewModel: McpServerViewModel,
    private val onNavigateAction: (String, Any?) -> Unit,
    private val isDarkTheme: Boolean
) {
    @Composable
    operator fun invoke() {
        McpScreen(viewModel, onNavigateAction, isDarkTheme)
    }
}
