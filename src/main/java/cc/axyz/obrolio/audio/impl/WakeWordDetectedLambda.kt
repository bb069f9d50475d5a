/*
 * Handles a detected wake word. The event and any sound or vibration run later on the engine's
 * scope. The wakeup JSON message is sent at once on the caller's thread, so it can go out before
 * that coroutine runs.
 */
package cc.axyz.obrolio.audio.impl

import cc.axyz.obrolio.audio.AudioEvents
import cc.axyz.obrolio.audio.WakeDetected
import cc.axyz.obrolio.security.DeviceConfig
import cc.axyz.obrolio.utils.Utils
import com.google.common.util.concurrent.w_2
import kotlinx.coroutines.launch
import org.json.JSONObject

class WakeWordDetectedLambda(
    private val audioEngine: AudioEngine
) : Function1<String, Unit> {
    override fun invoke(keyword: String) {
        audioEngine.scope.launch {
            AudioEvents.emitEvent(WakeDetected(keyword))
            // wakeupNotify gates both. The sound is skipped when sessionHolder is null, and the
            // vibration lasts 100 ms.
            if (DeviceConfig.wakeupNotify.get()) {
                if (DeviceConfig.wakeupSound.get()) audioEngine.sessionHolder?.playSound(0)
                if (DeviceConfig.wakeupVibrate.get()) Utils.extractor.vibrate(audioEngine.context, 100L)
            }
        }
        val msg = JSONObject().apply {
            put("type", "wakeup")
            put("event", "detected")
            put("keyword", keyword)
        }.toString()
        w_2.pluginRpcClient().sendMessage(msg)
    }
}
