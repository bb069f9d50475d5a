/*
 * Chains a MappedFlow into a downstream collector by wrapping that collector, together with the
 * VoiceProcessor, in a GatedFlowCollector and then collecting the mapped flow into it.
 */
package cc.axyz.obrolio.audio;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;

/**
 * 将上游 MappedFlow 的事件交给 VoiceProcessor 处理后发给下游的 Flow。
 */
@SuppressWarnings("ClassCanBeRecord")
public final class TransformFlow implements Flow {
    public final MappedFlow mapped;
    public final VoiceProcessor mapper;

    public TransformFlow(MappedFlow mapped, VoiceProcessor mapper) {
        this.mapped = mapped;
        this.mapper = mapper;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object collect(FlowCollector collector, Continuation $completion) {
        var transform = new GatedFlowCollector(collector, mapper);
        var result = mapped.collect(transform, $completion);
        // The suspension marker passes through so the caller can resume later; a collect that has
        // completed reports Unit.
        return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
    }
}
