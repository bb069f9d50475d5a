/*
 * Captures the memory text, its limit, a modifier and a change callback so that memoryInput can be
 * invoked later as a Composable object. The callback is passed on as onMemoryChanged.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Suppress("ktlint:standard:function-naming")
class MemoryInputLambda(
    private val memory: String,
    private val maxLength: Int,
    private val modifier: Modifier,
    private val onMemoryChange: (String) -> Unit,
) {
    @Composable
    operator fun invoke() {
        memoryInput(
            memory = memory,
            onMemoryChanged = onMemoryChange,
            maxLength = maxLength,
            modifier = modifier,
        )
    }
}
