package listener

import cc.obrolio.MainActivity
import cc.axyz.obrolio.audio.impl.AudioSessionManager
import cc.axyz.obrolio.audio.impl.emitMessageThenEnd
import kotlinx.coroutines.launch

/**
 * Tells the audio session about the cloud link. value is the session the socket belongs to.
 */
class SessionListener(val value: AudioSessionManager) {
    /**
     * On open only the flag is set; the session is marked connected on the server hello. On close
     * the session is reset and the reason goes out as SpeechFinished followed by EndEvent.
     */
    fun notifyConnectionState(reason: String, connected: Boolean) {
        MainActivity.wsConnected.set(connected)
        if (connected) return
        value.connected = false
        value.connecting = false
        value.started = false
        value.scope.launch { emitMessageThenEnd(reason) }
    }
}
