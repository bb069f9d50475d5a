/*
 * Starts a MediaPlayer once it is prepared, with an integer kind choosing what else happens. Kind
 * 0 belongs to VoiceCloneViewModel: it starts that model's player, sets isPlaying, and runs a
 * coroutine in the model's scope. That coroutine writes progress and elapsed/total time into the
 * model's state until playback ends. Any other kind treats the owner as the MediaPlayer itself and
 * only starts it.
 */
package cc.axyz.obrolio.ui.model

import android.media.MediaPlayer
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class VoiceClonePreparedListener(
    private val owner: Any,
    private val kind: Int,
) : MediaPlayer.OnPreparedListener {

    override fun onPrepared(player: MediaPlayer) {
        when (kind) {
            0 -> {
                val viewModel = owner as VoiceCloneViewModel
                player.start()
                viewModel.mutableState.value = viewModel.mutableState.value.copy(isPlaying = true)
                // Cancels any earlier progress loop so that only one coroutine writes progress at
                // a time.
                viewModel.progressJob?.cancel()
                viewModel.progressJob = viewModel.viewModelScope.launch {
                    // 播放器在播放完成后会被释放并置空，因此每次都从 ViewModel 读取
                    while (isActive && viewModel.player?.isPlaying == true) {
                        val activePlayer = viewModel.player ?: break
                        val totalTime = activePlayer.duration
                        val current = activePlayer.currentPosition
                        val progress = current.toFloat() / totalTime

                        // Turns milliseconds into m:ss, so 75300 ms is 75 s and shows as 1:15.
                        val formattedCurrent = String.format("%d:%02d",
                            current / 1000 / 60, current / 1000 % 60)
                        val formattedTotal = String.format("%d:%02d",
                            totalTime / 1000 / 60, totalTime / 1000 % 60)

                        viewModel.mutableState.value =
                            viewModel.mutableState.value.copy(
                                progress = progress,
                                timeInfo = "$formattedCurrent/$formattedTotal"
                            )
                        // Updates four times a second. The loop ends once the player stops playing
                        // or is set to null.
                        delay(250)
                    }
                }
            }
            else -> (owner as MediaPlayer).start()
        }
    }
}
