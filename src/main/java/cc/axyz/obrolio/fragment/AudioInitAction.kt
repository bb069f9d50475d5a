/*
 * Suspending action that ensures one shared AudioEngine exists, starts it, then sets
 * DeviceConfig's formatted wake words as its keywords.
 */
package cc.axyz.obrolio.fragment

import android.content.Context
import cc.axyz.obrolio.audio.impl.AudioEngine
import cc.axyz.obrolio.security.DeviceConfig
import kotlinx.coroutines.CoroutineScope

/**
 * 创建音频服务初始化动作的辅助类
 */
class AudioInitAction(private val context: Context) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Built only on first run; later runs reuse the stored engine and call start on it again.
        if (AudioEngine.instance == null) {
            AudioEngine.instance = AudioEngine(context)
        }
        val audioService = AudioEngine.instance!!
        audioService.start()
        
        DeviceConfig.deviceId
        val formattedWakeWords = DeviceConfig.formatWakeWords()
        audioService.setKeywords(formattedWakeWords)
    }
}
