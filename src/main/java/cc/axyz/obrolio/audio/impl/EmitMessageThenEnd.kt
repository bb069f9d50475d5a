/*
 * Emits a SpeechFinishedEvent with the given message, then EndEvent, so listeners get the message
 * before the end.
 */
package cc.axyz.obrolio.audio.impl

import cc.axyz.obrolio.audio.AudioEvents
import cc.axyz.obrolio.audio.EndEvent
import cc.axyz.obrolio.audio.SpeechFinishedEvent

suspend fun emitMessageThenEnd(msg: String) {
  AudioEvents.emitEvent(SpeechFinishedEvent(msg))
  AudioEvents.emitEvent(EndEvent)
}
