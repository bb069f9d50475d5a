package audio

import android.content.Context
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import cc.axyz.obrolio.audio.impl.AudioSessionManager
import cc.axyz.obrolio.utils.AudioFocusListener

/**
 * Holds the audio focus of one AudioSessionManager: the system AudioManager, the listener and, on
 * API 26 and above, the request that release() abandons.
 */
class ActivityBinding(context: Context, val manager: AudioSessionManager) {
    val audioManager: Any? = context.getSystemService(Context.AUDIO_SERVICE)
    val focusListener: Any = AudioFocusListener(this)
    var focusRequest: AudioFocusRequest? = null

    fun release() {
        val am = audioManager as AudioManager? ?: return
        if (Build.VERSION.SDK_INT >= 26) {
            focusRequest?.let { am.abandonAudioFocusRequest(it) }
            focusRequest = null
        } else {
            am.abandonAudioFocus(focusListener as AudioFocusListener)
        }
    }
}
