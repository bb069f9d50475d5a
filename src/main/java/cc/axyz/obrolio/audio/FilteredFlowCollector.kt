package cc.axyz.obrolio.audio

import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards only wake word detections; every other event is dropped.
 */
class FilteredFlowCollector(private val downstream: FlowCollector<Any?>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        if (value is WakeDetected) {
            downstream.emit(value)
        }
    }
}
