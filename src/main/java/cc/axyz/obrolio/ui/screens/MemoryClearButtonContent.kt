/*
 * An icon button that clears a memory field by reporting an empty string through onMemoryChange.
 * The icon lambda comes from CreateAgentScreenSingletons.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:function-naming")
class MemoryClearButtonContent(
    private val onMemoryChange: (String) -> Unit,
) {
    @Composable
    operator fun invoke() {
        val clearIcon = CreateAgentScreenSingletons.clearIconLambda
        IconButton(
            onClick = { onMemoryChange("") },
            content = clearIcon,
        )
    }
}
