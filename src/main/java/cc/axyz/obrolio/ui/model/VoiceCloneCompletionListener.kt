/*
 * Handles MediaPlayer completion for a view model, with an integer kind choosing which player is
 * cleared.
 */
package cc.axyz.obrolio.ui.model

import android.media.MediaPlayer
import androidx.lifecycle.ViewModel

internal class VoiceCloneCompletionListener(private val owner: ViewModel, private val kind: Int) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mp: MediaPlayer) {
        when (kind) {
            // Kind 0 is the recording player: it clears isPlaying, then releases and drops the
            // player so that togglePlayback builds a new one.
            0 -> {
                val viewModel = owner as VoiceCloneViewModel
                viewModel.mutableState.value = viewModel.mutableState.value.copy(isPlaying = false)
                viewModel.player?.release()
                viewModel.player = null
            }
            // Kind 1 is the source preview player and leaves the UI state unchanged.
            1 -> {
                val viewModel = owner as VoiceCloneViewModel
                viewModel.previewPlayer?.release()
                viewModel.previewPlayer = null
            }
            else -> (owner as VoiceViewModel).stopPlayback()
        }
    }
}
