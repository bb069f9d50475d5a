/*
 * Emits the FlushEvent object on the AudioEvents bus and suspends until emitEvent returns.
 */
package cc.axyz.obrolio.audio.impl

import cc.axyz.obrolio.audio.AudioEvents
import cc.axyz.obrolio.audio.FlushEvent

suspend fun emitStartEvent() {
  AudioEvents.emitEvent(FlushEvent)
}
