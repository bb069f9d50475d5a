/*
 * Drains the manager's events channel into AudioChunkCollector; consumeAsFlow lets the channel be
 * collected only once.
 */
package cc.axyz.obrolio.audio.impl

import kotlinx.coroutines.flow.consumeAsFlow

private suspend fun collectChannelToFlow(manager: AudioSessionManager) {
  manager.events.consumeAsFlow().collect(AudioChunkCollector)
}
