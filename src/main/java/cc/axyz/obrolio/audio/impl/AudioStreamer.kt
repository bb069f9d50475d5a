/*
 * Connects the AudioRecorder to the audio event bus: once start registers it as a listener and a
 * scope is set, it turns each frame into an AudioCapturedEvent, and it queues TTS audio on
 * sessionState for playback. release and stop both unregister it, but stop leaves it registered
 * while wakeupOpen is set.
 */
package cc.axyz.obrolio.audio.impl

import cc.obrolio.AudioSession
import cc.obrolio.AutoModeJsonSetter
import cc.axyz.obrolio.audio.AudioChunk
import cc.axyz.obrolio.audio.AudioEvents
import cc.axyz.obrolio.audio.AudioRecorder
import cc.axyz.obrolio.audio.AudioStopEvent
import cc.axyz.obrolio.security.DeviceConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class AudioStreamer : (ByteArray) -> Unit {
  val sessionState: AudioSession = AudioSession()
  var scope: CoroutineScope? = null
  /**
   * Advanced by sendAudioChunk, cycling from 1 to 20.
   */
  var frameCount: Int = 0

  /**
   * Each microphone frame goes onto the event bus in order, on the reader thread; frames before a
   * scope is set are dropped.
   */
  override fun invoke(data: ByteArray) {
    if (scope == null) return
    runBlocking { sendAudioChunk(data, this@AudioStreamer) }
  }

  /**
   * Queues TTS audio for the play loop.
   */
  fun output(chunk: AudioChunk) {
    sessionState.audioQueue.offer(chunk.data)
  }

  fun start() {
    AudioRecorder.instance.let {
      // The contains check stops a second start from adding a duplicate listener, which would
      // forward each frame twice.
      if (!it.listeners.contains(this)) {
        it.listeners.add(this)
        it.refresh()
      }
    }
    sessionState.active = true
  }

  fun release() {
    AudioRecorder.instance.let {
      it.listeners.remove(this)
      it.refresh()
    }
    // This runs before scope is cleared below; in the other order the stop event would never be
    // emitted.
    scope?.launch {
      AudioEvents.emitEvent(AudioStopEvent())
    }
    scope = null
    sessionState.active = false
  }

  fun stop() {
    if (!DeviceConfig.wakeupOpen.get())
      with(AudioRecorder.instance) {
        listeners.remove(this@AudioStreamer)
        refresh()
      }
    with(AudioSessionManager.instance ?: return) {
      started = false
      // An empty sessionID is replaced by a random number from 0 to 100000 inclusive.
      with(sessionID.ifEmpty { (0..100000).random().toString() }) {
        client.sendListenState(this, "stop", AutoModeJsonSetter)
      }
    }
  }

  companion object {
    var instance: AudioStreamer? = null
  }
}
