/*
 * Holds a downstream collector it never calls, so a flow collected through it delivers no values.
 */
package cc.axyz.obrolio.audio

import kotlinx.coroutines.flow.FlowCollector

class PassThroughCollector(private val downstream: FlowCollector<Any?>) : FlowCollector<Any?> {
    // Forwards nothing downstream.
    override suspend fun emit(value: Any?) {
    }
}
