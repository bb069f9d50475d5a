/*
 * Polls the player every 200 ms while it plays, writing "current/total" minute:second text and the
 * played fraction into state. The loop ends when the scope is cancelled, the player is null or
 * playback stops.
 */
package cc.axyz.obrolio.ui.model

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import java.util.Locale

internal suspend fun VoiceCloneViewModel.playerProgressLoop(scope: CoroutineScope) {
    while (scope.isActive) {

        player?.takeIf { it.isPlaying } ?: break

        val current = player?.currentPosition ?: 0
        val total = player?.duration ?: 0
        val timeText = String.format(
            Locale.getDefault(),
            "%d:%02d/%d:%02d",
            current / 1000 / 60,
            current / 1000 % 60,
            total / 1000 / 60,
            total / 1000 % 60
        )
        this.mutableState.value =
            this.state.value.copy(timeInfo = timeText, progress = current / total.toFloat())

        delay(200)
    }
}
