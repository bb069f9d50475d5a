package cc.axyz.obrolio.audio

import kotlinx.coroutines.flow.FlowCollector

class GatedFlowCollector(
    val downstream: FlowCollector<Any?>,
    val processor: VoiceProcessor,
) : FlowCollector<Any?> {
    /**
     * Every value must be a VadActivity, or the cast throws. Values are dropped, not buffered,
     * while VAD is paused and the wake detector is enabled.
     */
    override suspend fun emit(value: Any?) {
        when (value as VadActivity) {
            else -> {
                if (processor.wakeDetectorDisabled || !processor.vadController.paused) {
                    downstream.emit(value)
                }
            }
        }
    }
}
