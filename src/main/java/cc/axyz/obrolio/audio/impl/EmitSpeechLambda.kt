/*
 * Suspending call that emits VadActivity with the stored flag to AudioEvents; ScopeHolder creates
 * one for each change of speech state.
 */
package cc.axyz.obrolio.audio.impl

import cc.axyz.obrolio.audio.AudioEvents
import cc.axyz.obrolio.audio.VadActivity

/**
 * @param isSpeech 是否检测到用户正在说话
 */
class EmitSpeechLambda(private val isSpeech: Boolean) {

    /**
     * 通知当前语音活动状态。
     */
    suspend operator fun invoke() {
        AudioEvents.emitEvent(VadActivity(isSpeech))
    }
}
