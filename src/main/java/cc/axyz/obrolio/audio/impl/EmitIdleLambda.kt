/*
 * Suspending call that emits VadActivity(false) to AudioEvents; startSession runs it after each
 * successful start.
 */
package cc.axyz.obrolio.audio.impl

import cc.axyz.obrolio.audio.AudioEvents
import cc.axyz.obrolio.audio.VadActivity

class EmitIdleLambda() {

    /**
     * 通知当前没有检测到用户说话。
     */
    suspend operator fun invoke() {
        AudioEvents.emitEvent(VadActivity(false))
    }
}
