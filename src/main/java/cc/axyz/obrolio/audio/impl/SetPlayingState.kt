/*
 * Maps a playing flag to exactly one bus event: PlayEvent for true and PauseEvent for false.
 */
package cc.axyz.obrolio.audio.impl

import cc.axyz.obrolio.audio.AudioEvents
import cc.axyz.obrolio.audio.PauseEvent
import cc.axyz.obrolio.audio.PlayEvent

suspend fun setPlayingState(isPlaying: Boolean) {
  if (isPlaying) {
    AudioEvents.emitEvent(PlayEvent)
  } else {
    AudioEvents.emitEvent(PauseEvent)
  }
}
