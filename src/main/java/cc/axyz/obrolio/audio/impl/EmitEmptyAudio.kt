/*
 * Emits a new AudioStartEvent on the AudioEvents bus and suspends until emitEvent returns.
 */
package cc.axyz.obrolio.audio.impl

import cc.axyz.obrolio.audio.AudioEvents
import cc.axyz.obrolio.audio.AudioStartEvent

suspend fun emitEmptyAudio() {
  AudioEvents.emitEvent(AudioStartEvent())
}
