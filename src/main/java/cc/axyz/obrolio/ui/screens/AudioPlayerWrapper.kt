/*
 * Holds a UiState and a click callback and forwards both unchanged to AudioPlayerUI when invoked
 * during composition.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.runtime.Composable
import cc.axyz.obrolio.ui.model.VoiceCloneViewModel.UiState

/** 重组时以相同参数重新调用 AudioPlayerUI */
class AudioPlayerWrapper(
    private val uiState: UiState,
    private val onPlayClick: () -> Unit
) {
    @Composable
    operator fun invoke() =
        AudioPlayerUI(uiState, onPlayClick)
}
