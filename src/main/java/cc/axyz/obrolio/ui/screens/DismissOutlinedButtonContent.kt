/*
 * Renders an outlined cancel button that runs onDismiss directly, with its border redrawn as a
 * solid brush in uncheckedColor.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable

class DismissOutlinedButtonContent(
    private val onDismiss: () -> Unit
) {
    @Composable
    operator fun invoke() {

        OutlinedButton(
            onClick = onDismiss, border = ButtonDefaults.outlinedButtonBorder
                .copy(brush = androidx.compose.ui.graphics.SolidColor(uncheckedColor)),
            content = McpScreenComposables.cancelOutlinedButtonContent,


            )

    }

}
