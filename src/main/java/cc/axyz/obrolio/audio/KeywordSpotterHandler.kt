package cc.axyz.obrolio.audio

import android.content.Context
import android.util.Log
import cc.axyz.obrolio.utils.ConfigBuilder
import cc.axyz.obrolio.utils.LevelSetting
import cc.axyz.obrolio.utils.RateLimitedLog
import com.k2fsa.sherpa.onnx.KeywordSpotter
import com.k2fsa.sherpa.onnx.KeywordSpotterConfig
import com.k2fsa.sherpa.onnx.OnlineStream
import com.k2fsa.sherpa.onnx.getFeatureConfig
import com.k2fsa.sherpa.onnx.getKeywordsFile
import com.k2fsa.sherpa.onnx.getKwsModelConfig
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap

/**
 * 关键字识别器
 * @property context Context
 */
class KeywordSpotterHandler(private val context: Context) {
    private lateinit var spotter: KeywordSpotter
    lateinit var stream: OnlineStream

    val lock = Any()

    private var keywords = ""

    /**
     * Must run before setKeywords or processAudio, which read lateinit fields that throw until set
     * here.
     */
    fun initSpotter() {
        synchronized(lock) {
            val featConfig = getFeatureConfig(sampleRate = 16000, featureDim = 80)
            // Throws if no model config exists for type 0.
            val modelConfig = getKwsModelConfig(type = 0, context)!!
            val keywordFile = getKeywordsFile(type = 0, context)
            val modelKws = KeywordSpotterConfig(
                featConfig = featConfig,
                modelConfig = modelConfig,
                keywordsFile = keywordFile
            )

            spotter = KeywordSpotter(config = modelKws)
            stream = spotter.createStream()
        }

        // Register the debug log interval for this class
        val builder = ConfigBuilder()
        TimeoutDefaults(builder)
        RateLimitedLog.loggers.getOrPut(KeywordSpotterHandler::class.java.simpleName) { ConcurrentHashMap() }[Log.DEBUG] =
            LevelSetting(builder.intervalMillis)
    }

    fun setKeywords(keywords: String) {
        // An unchanged string returns early without rebuilding the stream; this check runs outside
        // the lock.
        if (this.keywords == keywords) return

        this.keywords = keywords

        synchronized(lock) {
            // One keyword per line becomes a slash-separated list, e.g. "a\nb" gives "a/b".
            val keywordsTemp = keywords.replace("\n", "/").trim()

            // The old stream is released before the new one replaces it, so audio it had buffered
            // is dropped.
            stream.release()
            stream = spotter.createStream(keywordsTemp)

            if (stream.ptr != 0L) {
                return
            }

            // Keywords were rejected; fall back to a stream using the default keywords file.
            stream = spotter.createStream()
        }
    }


    fun processAudio(data: ByteArray, onKeywordDetected: (String) -> Unit) {
        synchronized(lock) {
            val byteBuffer = ByteBuffer.wrap(data)
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN)

            // Two bytes per little-endian 16-bit sample; an odd trailing byte is ignored.
            val shorts = data.size / 2
            val samples = FloatArray(shorts) { i ->
                val sample = byteBuffer.short / 32768.0f * 10
                sample.coerceIn(-1.0f, 1.0f)
            }

            stream.acceptWaveform(samples, sampleRate = 16000)

            // Drains every ready frame, so one chunk can yield several detections.
            while (spotter.isReady(stream)) {
                spotter.decode(stream)
                val result = spotter.getResult(stream)
                var text = result.keyword

                val timestamps = result.timestamps

                for (time in timestamps) {
                }

                if (text.isNotBlank()) {
                    // Reset before the callback so decoding restarts clean after a hit.
                    spotter.reset(stream)
                    // The callback runs while lock is held, so slow work here delays other calls.
                    onKeywordDetected(text)
                }
            }
        }

        RateLimitedLog.logRateLimited(this, "KWSHandler", "processed: ${data.size}")
    }

}
