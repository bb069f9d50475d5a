/*
 * Forwards only PlayEvent and PauseEvent to the downstream collector and drops every other
 * AudioEvent. A value that is not an AudioEvent fails the cast with ClassCastException.
 */
package cc.axyz.obrolio.audio

import kotlinx.coroutines.flow.FlowCollector

class AudioStateFilterCollector(private val downstream: FlowCollector<Any?>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val audioState = value as AudioEvent

        when (audioState) {
            is PlayEvent, is PauseEvent -> {
                downstream.emit(value)
            }
        }
    }
}
