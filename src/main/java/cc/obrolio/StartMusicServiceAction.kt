/*
 * Starts the music foreground service for one song, packing its URL, title, artist and cover URL
 * into the intent as one-element string lists.
 */
package cc.obrolio

import android.content.Intent
import androidx.core.content.ContextCompat
import cc.axyz.obrolio.service.MusicService

class StartMusicServiceAction(val songUrl: String, val songTitle: String, val artistName: String, val coverUrl: String) {
    suspend operator fun invoke() {
        val context = ObroLioApplication.instance.get()!!
        val intent = Intent(context, MusicService::class.java).apply {
            // Each list holds one item, so index 0 of every list describes the same song.
            putStringArrayListExtra("MUSIC_URLS", arrayListOf(songUrl))
            putStringArrayListExtra("TITLES", arrayListOf(songTitle))
            putStringArrayListExtra("ARTISTS", arrayListOf(artistName))
            putStringArrayListExtra("ARTWORK_URLS", arrayListOf(coverUrl))
        }
        ContextCompat.startForegroundService(context, intent)
    }
}
