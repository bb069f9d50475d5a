/*
 * Renders a filled plus icon whose accessibility description is formed from the label.
 */
package cc.axyz.obrolio.ui.screens.server

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

class AddIconContent(
    private val label: String,
) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = Icons.Filled.Add,
            contentDescription = "Add $label"
        )
    }
}
