/*
 * Stamps a frame with the current wall-clock time, emits it as an AudioCapturedEvent, then
 * advances the streamer's frame counter.
 */
package cc.axyz.obrolio.audio.impl

import cc.axyz.obrolio.audio.AudioCapturedEvent
import cc.axyz.obrolio.audio.AudioChunk
import cc.axyz.obrolio.audio.AudioEvents

suspend fun sendAudioChunk(data: ByteArray, streamer: AudioStreamer) {
  val chunk = AudioChunk(data, System.currentTimeMillis())
  AudioEvents.emitEvent(AudioCapturedEvent(chunk))
  // The counter cycles 1 to 20: a value of 20 resets to 0, then increments to 1.
  if (streamer.frameCount % 20 == 0)
    streamer.frameCount = 0
  streamer.frameCount++
}
