/*
 * Turns each byte array received from a flow into an AudioChunk stamped with the current time,
 * wraps it in an AudioOutputEvent and hands it to AudioEvents.emitEvent, so collecting a byte flow
 * with INSTANCE republishes it as output events.
 */
package cc.axyz.obrolio.audio.impl;

import cc.axyz.obrolio.audio.AudioChunk;
import cc.axyz.obrolio.audio.AudioEvents;
import cc.axyz.obrolio.audio.AudioOutputEvent;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.flow.MutableSharedFlow;

public final class AudioChunkCollector implements FlowCollector {
    public static final AudioChunkCollector INSTANCE = new AudioChunkCollector();

    @Override
    public final Object emit(Object value, Continuation continuation) {
        byte[] data = (byte[]) value;
        AudioChunk chunk = new AudioChunk(data, System.currentTimeMillis());
        MutableSharedFlow events = AudioEvents.events;
        Object result = AudioEvents.emitEvent(new AudioOutputEvent(chunk), continuation);

        // The suspension marker is passed through so the caller suspends while the emit waits; any
        // other result means the emit finished, and Unit is returned.
        return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
    }
}
