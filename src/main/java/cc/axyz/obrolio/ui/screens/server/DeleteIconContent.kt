/*
 * Draws a row's delete icon, with an accessibility label that counts from one, so index 0 reads
 * "Remove Item 1".
 */
package cc.axyz.obrolio.ui.screens.server

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

class DeleteIconContent(
    index: Int,
) {
    private val index = index

    @Composable
    operator fun invoke() {
        Icon(Icons.Filled.Delete, contentDescription = "Remove Item ${index + 1}")
    }
}
