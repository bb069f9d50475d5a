package androidx.camera.core.impl

import cc.axyz.obrolio.service.MyAccessibilityService
import com.google.common.util.concurrent.w_2

/**
 * Posted runnables; [kind] picks the body: 17 = volume-down held long enough in
 * MyAccessibilityService.
 */
class d_2(private val target: Any, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            17 -> {
                // The key is still down: mark the long press and wake the assistant.
                val service = target as MyAccessibilityService
                service.longPressTriggered = true
                w_2.voiceController().wakeByButton(true)
            }
        }
    }
}
