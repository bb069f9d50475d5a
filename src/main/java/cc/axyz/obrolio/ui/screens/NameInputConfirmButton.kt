/*
 * Confirm button that passes the current text to onConfirm before clearing the shared state;
 * swapping those two steps would hand onConfirm an empty string.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * NameInputDialog 的确认按钮：提交当前输入后清空。
 */
class NameInputConfirmButton(
    private val onConfirm: (String) -> Unit,
    private val nameInput: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        Button(
            onClick = {
                onConfirm(nameInput.value)
                nameInput.value = ""
            },
            content = ChatMessage.confirmButtonLambda
        )
    }
}
