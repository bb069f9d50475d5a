/*
 * Private composable that forwards the visibility flag and both callbacks directly to
 * NameInputDialog.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.runtime.Composable

@Composable
private fun InputDialogContent(
    showDialog: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit
) {
    // 委托给nameInputDialog
    NameInputDialog(showDialog, onDismiss, onConfirm)
}
