/*
 * A composable wrapper whose invocation simply draws toolsSectionHeader.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.runtime.Composable

// 内部组件：工具部分 - 包装原函数
class ToolsSectionWrapper {
    @Composable
    operator fun invoke() {
        toolsSectionHeader()
    }
}
