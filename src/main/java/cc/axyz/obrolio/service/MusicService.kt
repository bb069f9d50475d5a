package cc.axyz.obrolio.service

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import android.support.v4.media.m
import androidx.core.app.NotificationCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.a_2
import cc.obrolio.MainActivity
import cc.obrolio.R
import coil.imageLoader
import coil.request.ImageRequest
import kotlinx.coroutines.Job

/**
 * Plays the tracks it is started with (extras MUSIC_URLS, TITLES, ARTISTS, ARTWORK_URLS), in the
 * foreground with notification 123.
 */
class MusicService : Service() {
    lateinit var player: ExoPlayer

    /** The loop that follows the playback position for the lyrics. */
    var artworkJob: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // The channel is shared with RecorderService, which may not have run yet.
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(a_2.b())
        player = ExoPlayer.Builder(this).build()
        player.addListener(PlayerNotificationListener(this))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val urls = intent?.getStringArrayListExtra("MUSIC_URLS") ?: return START_NOT_STICKY
        val titles = intent.getStringArrayListExtra("TITLES")
        val artists = intent.getStringArrayListExtra("ARTISTS")
        val artworks = intent.getStringArrayListExtra("ARTWORK_URLS")
        // A new start replaces what was playing.
        player.setMediaItems(urls.mapIndexed { i, url ->
            MediaItem.Builder()
                .setUri(url)
                .setMediaMetadata(
                    MediaMetadata.Builder()
                        .setTitle(titles?.getOrNull(i))
                        .setArtist(artists?.getOrNull(i))
                        .setArtworkUri(artworks?.getOrNull(i)?.takeIf { it.isNotEmpty() }?.let { Uri.parse(it) })
                        .build()
                )
                .build()
        })
        startForeground(123, buildNotification())
        player.prepare()
        player.play()
        return START_NOT_STICKY
    }

    /**
     * The notification for the current track. Its artwork is loaded afterwards and posted again
     * under the same id.
     */
    fun buildNotification(): Notification {
        val metadata = player.mediaMetadata
        val pendingIntent = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val builder = NotificationCompat.Builder(this, "obrolio_service_channel")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(metadata.title)
            .setContentText(metadata.artist)
            .setContentIntent(pendingIntent)
            .setOngoing(player.isPlaying)
        metadata.artworkUri?.let {
            imageLoader.enqueue(ImageRequest.Builder(this).data(it).target(m(builder, this)).build())
        }
        return builder.build()
    }

    override fun onDestroy() {
        artworkJob?.cancel()
        player.release()
        super.onDestroy()
    }
}
