/*
 * Polls the player's position every half second while the calling scope is active. Each reading
 * goes to updateLyricProgress on the current activity's lifecycle scope, and a tick is skipped
 * when no activity is available.
 */
package cc.axyz.obrolio.service

import androidx.lifecycle.lifecycleScope
import cc.obrolio.updateLyricProgress
import cc.obrolio.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class PlaybackPositionLoop(private val service: MusicService) {
    suspend fun run(scope: CoroutineScope) {
        while (scope.isActive) {
            val position = service.player.currentPosition
            val activity = MainActivity.activityRef.get()
            if (activity != null) {
                activity.lifecycleScope.launch {
                    updateLyricProgress(
                        activity,
                        position,
                    )
                }
            }
            // delay is cancellable, so cancelling the scope ends the loop here.
            delay(500)
        }
    }
}
