/*
 * Wraps a call to VoiceRecordingContent as a (Composer, Int) lambda. It stores the UI state and
 * the recording and play click callbacks at construction, then passes them through in that order
 * each time it is invoked.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import cc.axyz.obrolio.ui.model.VoiceCloneViewModel
import kotlin.Unit
import kotlin.Function0
import kotlin.jvm.functions.Function2

class VoiceRecordingContentHost(
    private val uiState: VoiceCloneViewModel.UiState,
    private val onRecordingClick: Function0<Unit>,
    private val onPlayClick: Function0<Unit>
) : @Composable (Composer, Int) -> Unit {
    @Composable
    // 重新组合录音区
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        VoiceRecordingContent(
            uiState,
            onRecordingClick,
            onPlayClick
        )
    }
}
