/*
 * Shows a right-aligned, full-width small caption giving the prompt's character count against its
 * limit.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

// 内部组件：提示词长度计数器
class PromptLengthCounter(
    private val prompt: String,
    private val maxLength: Int
) {
    @Composable
    operator fun invoke() {
        // For a 12-character prompt and a limit of 500 this reads 12/500; a count above the limit
        // is shown as is, with no clamping.
        Text(
            text = "${prompt.length}/${maxLength}",
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.End,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
