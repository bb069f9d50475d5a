/*
 * Reacts to MediaPlayer errors by launching showPlaybackError in the view model's scope and then
 * stopping playback through the view model.
 */
package cc.axyz.obrolio.ui.model

import android.media.MediaPlayer
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/**
 * 播放错误监听器
 */
class PlaybackErrorListener(
    private val viewModel: VoiceViewModel
) : MediaPlayer.OnErrorListener {
    override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        viewModel.viewModelScope.launch { showPlaybackError() }
        viewModel.stopPlayback()
        // Returning true marks the error handled, so no completion callback follows.
        return true
    }
}
