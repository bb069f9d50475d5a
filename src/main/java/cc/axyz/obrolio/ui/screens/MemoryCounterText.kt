/*
 * Shows a right-aligned length counter for a memory text, such as 120/500. It only displays the
 * count and enforces nothing, so a 510-character memory with a 500 limit shows 510/500.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

@Suppress("ktlint:standard:function-naming")
class MemoryCounterText(
    private val memory: String,
    private val maxLength: Int,
) {
    @Composable
    operator fun invoke() {
        Text(
            text = "${memory.length}/$maxLength",
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.End,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
