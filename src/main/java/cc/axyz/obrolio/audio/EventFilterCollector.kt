/*
 * Forwards only SpeechResultEvent, FlushEvent, SpeechFinishedEvent and EndEvent downstream and
 * drops every other AudioEvent. A value that is not an AudioEvent throws ClassCastException at the
 * cast.
 */
package cc.axyz.obrolio.audio

import kotlinx.coroutines.flow.FlowCollector

class EventFilterCollector(private val downstream: FlowCollector<Any?>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val audioEvent = value as AudioEvent

        when (audioEvent) {
            is SpeechResultEvent,
            is FlushEvent, is SpeechFinishedEvent, is EndEvent -> {
                downstream.emit(value)
            }
        }
    }
}
