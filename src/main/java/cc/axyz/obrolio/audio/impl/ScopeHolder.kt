/*
 * Detects voice activity in 16-bit little-endian PCM chunks by their energy. Each switch between
 * silence and speech is reported from a coroutine on its own IO scope. active holds the last
 * reported state, so repeated chunks of the same kind emit nothing.
 */
package cc.axyz.obrolio.audio.impl

import cc.axyz.obrolio.utils.ConfigBuilder
import cc.axyz.obrolio.utils.LevelSetting
import cc.axyz.obrolio.utils.RateLimitedLog
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import cc.axyz.obrolio.audio.AudioChunk

class ScopeHolder {

    companion object { var instance: ScopeHolder? = null }

    var active: Boolean = false

    var paused: Boolean = false

    val job = Job()

    val scope: CoroutineScope

    init {
        scope = CoroutineScope(Dispatchers.IO + job)

        // 按类名注册级别 3 的配置。
        val key = ScopeHolder::class.java.simpleName
        val builder = ConfigBuilder()
        DefaultTimeoutConfigLambda(builder)
        val setting = LevelSetting(builder.interval)
        // Same 3000 ms level-3 registration as AudioSessionManager, keyed "ScopeHolder".
        RateLimitedLog.loggers.getOrPut(key) { ConcurrentHashMap() }[3] = setting
    }

    /**
     * Voice activity by frame energy: a 16-bit frame whose RMS passes 500 counts as speech. Only
     * changes are reported, as VadActivity events.
     */
    fun process(chunk: AudioChunk) {
        val data = chunk.data
        var sum = 0.0
        for (i in 0 until data.size / 2) {
            // The low byte is masked and the signed high byte is shifted, giving signed samples:
            // bytes 0x00, 0xFF give -256. An odd trailing byte is ignored.
            val sample = (data[2 * i].toInt() and 0xFF) or (data[2 * i + 1].toInt() shl 8)
            sum += sample.toDouble() * sample
        }
        // The size check avoids dividing by zero samples and treats chunks under two bytes as
        // silence. Example: if every sample is 500, RMS is 500, which is not above the threshold.
        val speech = data.size >= 2 && Math.sqrt(sum / (data.size / 2)) > 500
        if (speech != active) {
            active = speech
            scope.launch { EmitSpeechLambda(speech)() }
        }
    }
}
