/*
 * Passes only VadActivity values downstream and silently drops every other emitted value,
 * including null.
 */
package cc.axyz.obrolio.audio

import kotlinx.coroutines.flow.FlowCollector

class ChunkFilterCollector(val downstream: FlowCollector<Any?>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        if (value is VadActivity) {
            downstream.emit(value)
        }
    }
}
