package cc.axyz.obrolio.audio

import cc.obrolio.TextMessageBuilder
import cc.obrolio.WebSocketSession
import cc.axyz.obrolio.audio.impl.AudioSessionManager
import cc.axyz.obrolio.audio.impl.AudioStreamer
import cc.axyz.obrolio.audio.impl.ScopeHolder
import cc.axyz.obrolio.audio.impl.WakeDetectorImpl
import cc.axyz.obrolio.utils.AppLogger
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

/**
 * One voice session: the microphone streamer, the wake word detector, the VAD and the cloud
 * recognizer, joined by the collectors that VoiceController wires to the event bus.
 */
class VoiceProcessor(
    val recorder: AudioStreamer,
    val wakeDetector: WakeDetectorImpl,
    val vadController: ScopeHolder,
    val cloudRecognizer: AudioSessionManager,
) {
    val vadDetector: ScopeHolder get() = vadController
    val scope get() = vadController.scope

    var initialized = false
    var keywords = ""
        private set
    // Full duplex: the microphone keeps going to the cloud while TTS plays.
    var wakeDetectorDisabled = false
    var cloudReady = false
    var recognizing = false
    var textModel = false

    private var wakeupOff = false

    /**
     * True while the wake word is switched off (text mode).
     */
    val disableWakeup: Boolean get() = wakeupOff

    fun setDisableWakeup(value: Boolean) {
        wakeupOff = value
    }

    fun setKeywords(keywords: String) {
        this.keywords = keywords
    }

    /**
     * Collects the flow in the session scope until the scope ends.
     */
    fun collectFlow(flow: Flow<*>) {
        scope.launch { flow.collect() }
    }

    fun vadPause(reason: String) {
        AppLogger.info("VoiceProcessor", "vadPause: $reason")
        vadController.paused = true
    }

    /**
     * Returns true only when the VAD was paused and is now running again.
     */
    fun vadResume(): Boolean {
        if (!vadController.paused) return false
        AppLogger.info("VoiceProcessor", "vadResume")
        vadController.paused = false
        return true
    }

    /**
     * Speech starts a listen turn unless one is already running or text mode is on.
     */
    fun handleVadActivity(isSpeech: Boolean) {
        if (isSpeech && !recognizing && !textModel) {
            beginListening(false)
        }
    }

    /**
     * A detected wake word interrupts any answer and starts listening, unless wakeup is off.
     */
    fun onWakeDetected(event: WakeDetected) {
        AppLogger.info("VoiceProcessor", "wake: ${event.wakeWord}")
        if (disableWakeup) return
        beginListening(true)
    }

    private fun beginListening(interrupt: Boolean) {
        recorder.sessionState.audioQueue.clear()
        recorder.sessionState.active = true
        recognizing = true
        cloudRecognizer.beginListening(interrupt)
    }

    /**
     * Sends typed text as a detect turn. Before the link is up the text waits in pendingText and
     * goes out on the server hello.
     */
    fun sendText(text: String) {
        with(cloudRecognizer) {
            if (connected) {
                client.sendListenState(sessionID, "detect", TextMessageBuilder(text, WebSocketSession.buildContentArray(text)))
            } else {
                pendingText = text
                if (!connecting) {
                    connecting = true
                    scope.launch { AudioSessionManager.connect(this@with) }
                }
            }
        }
    }
}
