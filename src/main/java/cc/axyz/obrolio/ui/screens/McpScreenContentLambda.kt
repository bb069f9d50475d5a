/*
 * Wraps the voice selection screen as a composable lambda, handing it the view model and passing
 * the navigation action on, unchanged, as its confirm callback.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import cc.axyz.obrolio.ui.model.VoiceViewModel

internal class McpScreenContentLambda(
    private val viewModel: VoiceViewModel,
    private val onNavigateAction: (String, Any?) -> Unit
) : @Composable (Composer?, Int) -> Unit {
    @Composable
    override fun invoke(p0: Composer?, p1: Int) {
        VoiceSelectionScreen(
            viewModel = viewModel,
            onConfirm = onNavigateAction
        )
    }
}
