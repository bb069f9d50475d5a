/*
 * A composable wrapper keeps one tool's data and its checkbox callback and forwards both to
 * toolListItem.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.runtime.Composable

// 内部组件：工具复选框列表项 - 包装原函数
class ToolCheckboxRowWrapper(
    private val toolData: ToolItemData,
    private val onCheckedChange: (Boolean) -> Unit
) {
    @Composable
    operator fun invoke() {
        toolListItem(toolData, onCheckedChange)
    }
}
