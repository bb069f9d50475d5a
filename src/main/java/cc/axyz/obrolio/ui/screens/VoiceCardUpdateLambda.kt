/*
 * Passes a voice profile, its selection and playback flags and the click handler to VoiceCard,
 * mapping isSelected to selected and isPlaying to playing.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.runtime.Composable
import cc.axyz.obrolio.ui.model.VoiceProfile

@Composable
fun VoiceCardUpdateLambda(
    profile: VoiceProfile,
    isSelected: Boolean,
    isPlaying: Boolean,
    onClick: () -> Unit
) {
    VoiceCard(
        profile = profile,
        selected = isSelected,
        playing = isPlaying, // 播放状态由父级传入
        onClick = onClick
    )
}
