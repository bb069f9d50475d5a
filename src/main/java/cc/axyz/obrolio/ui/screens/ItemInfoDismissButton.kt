/*
 * Draws a single button that runs onDismiss when tapped, filled with enabledColor and showing the
 * market's shared confirm-button content.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable

/**
 * ShowMarketItemInfoDialog 的关闭按钮。
 */
class ItemInfoDismissButton(
    private val onDismiss: () -> Unit
) {
    @Composable
    operator fun invoke() {
        // Only the container color is overridden; all other button colors keep the Material
        // defaults.
        val itemInfoDismissButtonColors = ButtonDefaults.buttonColors(
            containerColor = enabledColor
        )
        Button(
            onClick = onDismiss,
            colors = itemInfoDismissButtonColors,
            content = MarketScreenSingletons.confirmButtonLambda
        )
    }
}
