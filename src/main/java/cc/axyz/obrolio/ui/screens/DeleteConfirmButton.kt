/*
 * Renders a Material 3 button filled with DeleteActionColor; clicking it runs the supplied confirm
 * callback, and its label comes from McpScreenComposables.confirmButtonLabel.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.runtime.Composable

class DeleteConfirmButton(
    private val onConfirm: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        androidx.compose.material3.Button(
            onClick = onConfirm,
            colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                containerColor = DeleteActionColor,
            ),
            content = McpScreenComposables.confirmButtonLabel,
        )
    }
}
