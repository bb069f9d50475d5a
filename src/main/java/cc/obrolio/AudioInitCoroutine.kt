/*
 * Makes sure one shared audio engine exists, starting it on the IO dispatcher, then applies the
 * wake words formatted from the device config.
 */
package cc.obrolio

import android.content.Context
import cc.axyz.obrolio.audio.impl.AudioEngine
import cc.axyz.obrolio.security.DeviceConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 在 IO 线程中创建（如尚未创建）音频引擎单例，并把配置传给它。
 */
internal suspend fun AudioInitCoroutine(activity: MainActivity) {
    withContext(Dispatchers.IO) {
        val ctx: Context = activity.applicationContext
        if (AudioEngine.instance == null) {
            AudioEngine.instance = AudioEngine(ctx)
        }
        val audioEngine = (AudioEngine.instance)!!
        // Keywords are set only after start() returns.
        audioEngine.start()
        audioEngine.setKeywords(DeviceConfig.formatWakeWords())
    }
}
