/*
 * Relays a shared upstream flow to a downstream collector through one of six wrapping collectors,
 * picked by the selector fixed at construction. Each collect call wraps the downstream collector
 * and subscribes it to source. It follows the coroutine calling convention: if the upstream
 * collect suspends, the suspension marker is passed back so the caller resumes later; otherwise
 * the call completes with Unit.
 */
package cc.axyz.obrolio.audio;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.flow.SharedFlow;

/**
 * 从上游 SharedFlow 收集事件，并按 selector 选用的收集器转发给下游。
 */
@SuppressWarnings("ClassCanBeRecord")
public final class MappedFlow implements Flow {
    public final int selector;
    public final SharedFlow source;

    public MappedFlow(SharedFlow source, int selector) {
        this.selector = selector;
        this.source = source;
    }

    @Override
    public Object collect(FlowCollector flowCollector, Continuation continuation) {
        // Selectors 0 to 4 each map to their own collector; for example, selector 3 uses
        // AudioStateFilterCollector.
        return switch (selector) {
            case 0 -> {
                var collector = new FilterCollector(flowCollector);
                var result = source.collect(collector, continuation);
                // COROUTINE_SUSPENDED is returned unchanged to signal that the continuation will
                // be resumed later. Any other result is replaced by Unit, since collect produces
                // no value.
                yield result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
            }
            case 1 -> {
                var collector = new EventFilterCollector(flowCollector);
                var result = source.collect(collector, continuation);
                yield result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
            }
            case 2 -> {
                var collector = new PassThroughCollector(flowCollector);
                var result = source.collect(collector, continuation);
                yield result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
            }
            case 3 -> {
                var collector = new AudioStateFilterCollector(flowCollector);
                var result = source.collect(collector, continuation);
                yield result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
            }
            case 4 -> {
                var collector = new ChunkFilterCollector(flowCollector);
                var result = source.collect(collector, continuation);
                yield result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
            }
            // Any selector outside 0 to 4, such as -1 or 7, lands here and uses
            // FilteredFlowCollector instead of failing.
            default -> {
                var collector = new FilteredFlowCollector(flowCollector);
                var result = source.collect(collector, continuation);
                yield result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
            }
        };
    }
}
