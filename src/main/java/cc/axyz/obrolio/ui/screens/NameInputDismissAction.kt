/*
 * A plain function for the dialog's dismiss request that matches the cancel button: onDismiss
 * runs, then the input is emptied.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.runtime.MutableState

/**
 * NameInputDialog 的关闭回调：先调用 onDismiss，再清空输入。
 */
class NameInputDismissAction(
    private val onDismiss: () -> Unit,
    private val nameInput: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        onDismiss()
        nameInput.value = ""
    }
}
