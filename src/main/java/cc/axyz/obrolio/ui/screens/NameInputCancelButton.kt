/*
 * Cancel button whose click runs onDismiss first and then resets the shared name state to empty,
 * so the field starts blank when the dialog next opens.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * NameInputDialog 的取消按钮：关闭对话框并清空输入。
 */
class NameInputCancelButton(
    private val onDismiss: () -> Unit,
    private val nameInput: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        Button(
            onClick = {
                onDismiss()
                nameInput.value = ""
            },
            content = ChatMessage.cancelButtonLambda
        )
    }
}
