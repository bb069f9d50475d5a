/*
 * Passes only capture, output, stream start and stream stop events to the wrapped collector. Every
 * other AudioEvent, such as SystemError or WakeDetected, is silently dropped.
 */
package cc.axyz.obrolio.audio

import kotlinx.coroutines.flow.FlowCollector

class FilterCollector(val downstream: FlowCollector<AudioEvent>) : FlowCollector<AudioEvent> {
    override suspend fun emit(value: AudioEvent) {
        // 根据事件类型决定是否分发
        when (value) {
            is AudioCapturedEvent, // 拾音事件
            is AudioOutputEvent,   // 播放事件
            is AudioStartEvent,    // 音频流启动事件
            is AudioStopEvent,     // 音频流关闭事件
            -> downstream.emit(value)
        }
    }
}
