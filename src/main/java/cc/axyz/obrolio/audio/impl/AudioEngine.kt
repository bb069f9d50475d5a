/*
 * Wraps a keyword spotter and the shared AudioStreamer behind one lock. start() builds and
 * initialises the spotter once, setKeywords() hands it the keywords and starts the streamer,
 * process() passes each captured chunk to the spotter, and stop() releases the spotter's stream
 * and stops the streamer. Calls must follow that order: before start() or after stop(),
 * setKeywords() and process() do nothing.
 */
package cc.axyz.obrolio.audio.impl

import android.content.Context
import android.util.Log
import cc.axyz.obrolio.audio.KeywordSpotterHandler
import cc.axyz.obrolio.utils.ConfigBuilder
import cc.axyz.obrolio.utils.LevelSetting
import cc.axyz.obrolio.utils.LogLevel
import cc.axyz.obrolio.utils.RateLimitedLog
import sound.SoundEffectPlayer
import cc.axyz.obrolio.audio.AudioChunk
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

/**
 * The wake word detector the voice controller builds on.
 */
typealias WakeDetectorImpl = AudioEngine

class AudioEngine(val context: Context) {
    private val job: CompletableJob = Job()
    val scope = CoroutineScope(Dispatchers.IO + job)
    private var recognizer: KeywordSpotterHandler? = null
    private val lock = Any()
    private var started = false
    var sessionHolder: SoundEffectPlayer? = null

    init {
        // 以类名为键，在 DEBUG 级别下登记本类的日志配置
        val key = AudioEngine::class.java.simpleName
        val block: ConfigBuilder.() -> Unit = {
            level = LogLevel.ALL
        }
        val builder = ConfigBuilder()
        block(builder)
        val setting = LevelSetting(builder.level)
        // getOrPut creates the per-class map on first use, and the Log.DEBUG entry for key
        // "AudioEngine" then holds LogLevel.ALL. A second engine overwrites that entry.
        RateLimitedLog.loggers.getOrPut(key) { ConcurrentHashMap() }[Log.DEBUG] = setting
    }

    fun start() {
        synchronized(lock) {
            // The null check under the lock makes repeat calls no-ops, so initSpotter runs once
            // per handler until stop() clears it.
            if (recognizer == null) {
                recognizer = KeywordSpotterHandler(context).apply {
                    initSpotter()
                }
            }
        }
    }

    fun setKeywords(keywords:String){
        synchronized(lock){
            val handler = recognizer
            if (handler != null) {
                handler.setKeywords(keywords)

                if (AudioStreamer.Companion.instance == null) {
                    AudioStreamer.Companion.instance = AudioStreamer()
                }
                val instance = AudioStreamer.Companion.instance
                // The streamer is created on first need and started on every setKeywords call, but
                // only while a spotter exists.
                instance!!.start()
            }
        }
    }

    /**
     * Feeds one captured chunk to the spotter; a hit goes to WakeWordDetectedLambda.
     */
    fun process(chunk: AudioChunk) {
        // The handler is read under the lock but used outside it, so a long processAudio call
        // doesn't hold up start() or stop().
        val handler = synchronized(lock) { recognizer } ?: return
        handler.processAudio(chunk.data, WakeWordDetectedLambda(this))
    }

    fun stop() {
        synchronized(lock) {
            recognizer?.let { handler ->
                synchronized(handler.lock) {
                    handler.stream.release()
                }
            }
            // Clearing the field makes the next start() build and initialise a fresh handler.
            recognizer = null

            if (AudioStreamer.Companion.instance == null) {
                AudioStreamer.Companion.instance = AudioStreamer()
            }
            val instance = AudioStreamer.Companion.instance

            instance!!.stop()
        }
    }

    companion object {
        var instance: AudioEngine? = null
    }
}
