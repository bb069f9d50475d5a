/*
 * Renders the cancel action of a delete dialog as an outlined button. Its only effect on click is
 * the dismiss callback given at construction, so closing the dialog without deleting is left to
 * the caller.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget
import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.SolidColor

internal class DeleteDialogButtonLambda(
    private val onDismissRequest: () -> Unit
) : @Composable (Composer?, Int) -> Unit {
    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    override fun invoke(p0: Composer?, p1: Int) {
        // Default outlined border, recoloured with the dialog's outline colour
        val stroke = ButtonDefaults.outlinedButtonBorder.copy(
            brush = SolidColor(OutlineBorderColor)
        )
        // The button's label comes from a shared composable held in McpScreenComposables rather
        // than being built here.
        OutlinedButton(
            onClick = onDismissRequest,
            border = stroke,
            content = McpScreenComposables.cancelOutlinedButtonLabel
        )
    }
}
