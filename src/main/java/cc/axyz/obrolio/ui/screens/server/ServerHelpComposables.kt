package cc.axyz.obrolio.ui.screens.server

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Fixed composable slots of the help popup.
 */
object ServerHelpComposables {
    val helpCloseButtonContent: @Composable RowScope.() -> Unit = { Text("Close") }
}
