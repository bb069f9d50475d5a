/*
 * Closes the full-screen editor by setting its shared visibility flag to false.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.runtime.MutableState

// 内部类：关闭全屏编辑器动作
class CloseFullScreenEditorAction(
    private val showFullScreenEditor: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showFullScreenEditor.value = false
    }
}
