package cc.axyz.obrolio.audio

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object AudioEvents {

    /**
     * No replay or buffer: emit suspends until current subscribers take the event, and is lost
     * without subscribers.
     */
    private val events = MutableSharedFlow<AudioEvent>()

    /**
     * The shared flow of audio events
     */
    val sharedEvents: SharedFlow<AudioEvent> = events.asSharedFlow()

    /**
     * Emit an [AudioEvent] to the shared flow
     *
     * @param event The event to emit
     */
    suspend fun emitEvent(event: AudioEvent) {
        events.emit(event)
    }

}
