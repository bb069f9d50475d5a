/*
 * Keeps the playback notification in step with the player. Buffering or ready promotes the service
 * to the foreground. Play-state changes start or cancel the position loop held in
 * service.artworkJob, and play-state or metadata changes re-post the notification under the same
 * id.
 */
package cc.axyz.obrolio.service

import android.app.NotificationManager
import android.content.Context
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class PlayerNotificationListener(
    private val service: MusicService,
) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        when (state) {
            Player.STATE_BUFFERING, Player.STATE_READY -> {
                // 123 is the id of the playback notification
                service.startForeground(
                    123,
                    service.buildNotification(),
                )
            }
            else -> {}
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        // A new loop starts only when none is running, so repeated play events don't stack several
        // pollers.
        if (isPlaying && (service.artworkJob == null || !service.artworkJob!!.isActive)) {
            service.artworkJob = MainScope().launch {
                PlaybackPositionLoop(service).run(this)
            }
        } else if (!isPlaying) {
            // Cancelling stops PlaybackPositionLoop at its next delay.
            service.artworkJob?.cancel()
        }
        (service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(
            123,
            service.buildNotification(),
        )
    }

    override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
        (service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(
            123,
            service.buildNotification(),
        )
    }
}
