/*
 * Wraps the given text in a SpeechResultEvent and emits it on the AudioEvents bus.
 */
package cc.axyz.obrolio.audio.impl

import cc.axyz.obrolio.audio.AudioEvents
import cc.axyz.obrolio.audio.SpeechResultEvent

suspend fun emitTextEvent(text: String) {
  AudioEvents.emitEvent(SpeechResultEvent(text))
}
