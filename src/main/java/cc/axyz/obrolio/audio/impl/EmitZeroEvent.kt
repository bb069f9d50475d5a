/*
 * Emits a SpeechFinishedEvent whose message is the literal string "0".
 */
package cc.axyz.obrolio.audio.impl

import cc.axyz.obrolio.audio.AudioEvents
import cc.axyz.obrolio.audio.SpeechFinishedEvent

suspend fun emitZeroEvent() {
  AudioEvents.emitEvent(SpeechFinishedEvent("0"))
}
