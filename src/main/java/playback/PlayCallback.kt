package playback

import cc.axyz.obrolio.audio.impl.setPlayingState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Told by the play loop when TTS audio starts or stops playing; passes it on as Play/Pause events.
 */
class PlayCallback(private val scope: CoroutineScope) : (Boolean) -> Unit {
    override fun invoke(isPlaying: Boolean) {
        scope.launch { setPlayingState(isPlaying) }
    }
}
