/*
 * Receives audio focus changes from AudioManager; the gain and the three loss codes are matched
 * but take no action, and any other code is logged as a warning.
 */
package cc.axyz.obrolio.utils

import android.media.AudioManager
import android.util.Log
import audio.ActivityBinding

class AudioFocusListener(
    private val handler: ActivityBinding,
) : AudioManager.OnAudioFocusChangeListener {
    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> {  // 1
            }
            AudioManager.AUDIOFOCUS_LOSS -> {  // -1
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {  // -2
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {  // -3
            }
            else -> {
                // Codes outside the four constants reach this branch, so a new focus code shows up
                // in the log instead of being dropped silently.
                Log.w("AudioFocusManagerKt", "Unknown audio focus change: $focusChange")
            }
        }
    }
}
