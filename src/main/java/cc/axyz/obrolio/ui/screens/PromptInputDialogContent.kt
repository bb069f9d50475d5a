/*
 * Forwards the prompt text, length limit and both callbacks unchanged to
 * fullScreenPromptEditorDialog, renaming them to that dialog's parameter names.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.runtime.Composable

@Composable
fun PromptInputDialogContent(prompt: String, maxLength: Int, onPromptChange: (String) -> Unit, onDismiss: () -> Unit) {
    fullScreenPromptEditorDialog(
        initialText = prompt,
        maxLength = maxLength,
        onTextChanged = onPromptChange,
        onDismiss = onDismiss
    )
}
