/*
 * Draws an edit icon button that opens the full-screen editor by setting the shared flag to true.
 * The nested action class performs that write, and CloseFullScreenEditorAction sets the same flag
 * back to false.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// 内部组件：全屏编辑按钮
class FullScreenEditorButton(
    private val showFullScreenEditor: MutableState<Boolean>
) {
    // 内部类：打开全屏编辑器动作
    class OpenFullScreenEditorAction(
        private val showFullScreenEditor: MutableState<Boolean>
    ) : () -> Unit {
        override fun invoke() {
            showFullScreenEditor.value = true
        }
    }
    @Composable
    operator fun invoke() {
        // remember keeps one action instance across recompositions, bound to the flag captured on
        // first composition.
        IconButton(
            onClick = remember { OpenFullScreenEditorAction(showFullScreenEditor) },
            content = { Icon(
                Icons.Default.Edit,
                contentDescription = "全屏编辑",
                tint = MaterialTheme.colorScheme.primary
            ) }
        )
    }
}
