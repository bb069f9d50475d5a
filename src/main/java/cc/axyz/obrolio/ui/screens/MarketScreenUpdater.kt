/*
 * Stores an upload UI state and two click callbacks, and renders FileUploadContent with them when
 * invoked as a composable.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.runtime.Composable
import cc.axyz.obrolio.ui.model.VoiceCloneViewModel

// Re-runs the upload content with the captured arguments on recomposition
class MarketScreenUpdater(
    private val uiState: VoiceCloneViewModel.UiState,
    private val onUploadClick: () -> Unit,
    private val onPlayClick: () -> Unit
) {

    @Composable
    operator fun invoke() {
        // The captured values are read-only, so showing a changed uiState takes a new instance.
        FileUploadContent(
            uiState = uiState,
            onUploadClick = onUploadClick,
            onPlayClick = onPlayClick
        )
    }
}
