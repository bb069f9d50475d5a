/*
 * Builds one VoiceProcessor session on the first start call and feeds later text to it. The
 * session reuses the shared AudioStreamer, WakeDetectorImpl, ScopeHolder and AudioSessionManager
 * instances, creating each only when absent. On first initialisation it subscribes one collector
 * per event selector of AudioEvents.sharedEvents. It also creates the 16 kHz recorder and track
 * under a lock and starts a background playback thread. Other methods act on the stored session
 * (sounds, text mode, button wake, disconnect), and activateDevice sends an activation request and
 * stores the server's answer in preferences.
 */
package cc.obrolio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import androidx.preference.PreferenceManager
import cc.axyz.obrolio.audio.AudioChunkHandlerLambda
import cc.axyz.obrolio.audio.AudioEvent
import cc.axyz.obrolio.audio.AudioEventHandler
import cc.axyz.obrolio.audio.AudioEvents
import cc.axyz.obrolio.audio.MappedFlow
import cc.axyz.obrolio.audio.SpeechEventHandler
import cc.axyz.obrolio.audio.TransformFlow
import cc.axyz.obrolio.audio.TtsEventSuspendLambda
import cc.axyz.obrolio.audio.VadActivity
import cc.axyz.obrolio.audio.WakeDetected
import cc.axyz.obrolio.audio.impl.emitEmptyAudio
import cc.axyz.obrolio.audio.VoiceProcessor
import cc.axyz.obrolio.audio.impl.AudioSessionManager
import cc.axyz.obrolio.audio.impl.AudioStreamer
import cc.axyz.obrolio.audio.impl.ScopeHolder
import cc.axyz.obrolio.audio.impl.WakeDetectorImpl
import cc.axyz.obrolio.security.DeviceConfig
import cc.axyz.obrolio.utils.AppLogger
import java.io.IOException
import kotlin.random.Random
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.onEach
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

class VoiceController {
    companion object {
        val instanceLazy = lazy(VoiceControllerFactory)
    }

    /**
     * Must be assigned before the first start call, because the wake detector is built from it;
     * reading it unassigned throws UninitializedPropertyAccessException.
     */
    lateinit var context: ObroLioApplication
    var session: VoiceProcessor? = null

    // The settings' full duplex and continuous dialog, under the names the processor copies.
    var micMuted by DeviceConfig::fullDuplex
    var speakerOn by DeviceConfig::continueDialog

    var pendingText: String? = null

    /**
     * The status line is refreshed on the main thread first. When a session already exists, only
     * non-empty text is forwarded and the method returns, so the wiring below runs at most once
     * per controller.
     */
    suspend fun start(text: String) {
        withContext(Dispatchers.Main) { showMainContent() }
        session?.let {
            if (text.isNotEmpty()) {
                it.sendText(text)
            }
            return
        }
        if (AudioStreamer.instance == null) {
            AudioStreamer.instance = AudioStreamer()
        }
        val streamer = AudioStreamer.instance!!
        if (WakeDetectorImpl.instance == null) {
            WakeDetectorImpl.instance = WakeDetectorImpl(context)
        }
        val engine = WakeDetectorImpl.instance!!
        if (ScopeHolder.instance == null) {
            ScopeHolder.instance = ScopeHolder()
        }
        val scopeHolder = ScopeHolder.instance!!
        if (AudioSessionManager.instance == null) {
            AudioSessionManager.instance = AudioSessionManager()
        }
        val sessionManager = AudioSessionManager.instance!!
        // A fresh processor over the shared parts; session is assigned before initSounds, which
        // reads it.
        session = VoiceProcessor(streamer, engine, scopeHolder, sessionManager)
        session?.let { processor ->
            val id = DeviceConfig.deviceId
            processor.setKeywords(DeviceConfig.formatWakeWords())
            initSounds()
            AppLogger.info("VoiceProcessor", "start: ${processor.initialized}")
            // Wiring happens only while initialized is false; the flag is set only after keywords
            // are passed on, so an exception part-way leaves it false.
            if (processor.initialized.not()) {
                val emitter = AudioEvents.sharedEvents
                // Each handler casts the untyped flow item; an item of another type throws
                // ClassCastException inside that collector.
                suspend fun onEvent(v: Any?) {
                    AudioEventHandler(processor)(v as AudioEvent)
                }

                suspend fun onSpeech(v: Any?) {
                    SpeechEventHandler(processor)(v as AudioEvent)
                }

                suspend fun onUiEvent(v: Any?) {
                }

                suspend fun onProtocol(v: Any?) {
                    AudioChunkHandlerLambda(processor)(v as VadActivity)
                }

                suspend fun onWakeNotEnabled(v: Any?) {
                    processor.onWakeDetected(v as WakeDetected)
                }

                suspend fun onTts(v: Any?) {
                    TtsEventSuspendLambda(processor)(v as AudioEvent)
                }

                // Each event type gets its own collector, picked by the MappedFlow selector.
                // VadActivity is first passed through TransformFlow with the processor, then
                // handed on.
                processor.collectFlow(MappedFlow(emitter, 0).onEach(::onEvent))
                processor.collectFlow(MappedFlow(emitter, 1).onEach(::onSpeech))
                processor.collectFlow(MappedFlow(emitter, 2).onEach(::onUiEvent))
                processor.collectFlow(
                    TransformFlow(MappedFlow(emitter, 4), processor).onEach(::onProtocol)
                )
                processor.collectFlow(MappedFlow(emitter, 5).onEach(::onWakeNotEnabled))
                processor.collectFlow(MappedFlow(emitter, 3).onEach(::onTts))

                val recorder = streamer as? AudioStreamer
                if (recorder != null) {
                    // The streamer's coroutines then run in the processor's scope.
                    val scope = processor.scope
                    recorder.scope = scope
                    scope.launch { emitEmptyAudio() }
                    val device = recorder.sessionState
                    val playCallback = playback.PlayCallback(scope)
                    // Recorder and player are created once and reused
                    synchronized(device) {
                        if (device.recorder == null) {
                            // Capture is 16000 Hz mono 16-bit PCM with the platform's minimum
                            // buffer size.
                            val minBufferSize = AudioRecord.getMinBufferSize(
                                16000,
                                AudioFormat.CHANNEL_IN_MONO,
                                AudioFormat.ENCODING_PCM_16BIT
                            )
                            device.recorder = AudioRecord(
                                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                                16000,
                                AudioFormat.CHANNEL_IN_MONO,
                                AudioFormat.ENCODING_PCM_16BIT,
                                minBufferSize
                            )
                        }
                        if (device.track == null) {
                            // Twice the minimum: at 16000 samples/s of 2 bytes, a minimum of 1280
                            // bytes becomes 2560 bytes, 80 ms of audio.
                            val bufferSize = AudioTrack.getMinBufferSize(
                                16000,
                                AudioFormat.CHANNEL_OUT_MONO,
                                AudioFormat.ENCODING_PCM_16BIT
                            ) * 2
                            // MODE_STREAM means playLoop writes PCM continuously;
                            // AUDIO_SESSION_ID_GENERATE lets the system pick a new session id.
                            device.track = AudioTrack(
                                AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                    .build(),
                                AudioFormat.Builder()
                                    .setSampleRate(16000)
                                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                    .build(),
                                bufferSize,
                                AudioTrack.MODE_STREAM,
                                AudioManager.AUDIO_SESSION_ID_GENERATE
                            )
                        }
                    }
                    // The running flag keeps a single playback thread per session state across
                    // starts.
                    if (!device.running) {
                        device.running = true
                        val track = device.track
                        if (track != null) {
                            val thread = Thread { device.playLoop(track, playCallback) }
                            device.thread = thread
                            // As a daemon thread it does not keep the process alive on its own.
                            thread.isDaemon = true
                            device.thread!!.start()
                        }
                    }
                }
                // The detector receives the keyword list the processor was given from the
                // formatted wake words.
                engine.setKeywords(processor.keywords)
                processor.initialized = true
            }
            // The controller flags are copied into each newly created processor. A session that is
            // reused never reaches this line; the settings screen (s_2) updates it on a change.
            processor.wakeDetectorDisabled = micMuted
            processor.cloudReady = speakerOn
            // Text is sent only after both flags have been copied in.
            if (text.isNotEmpty()) session?.sendText(text)
        }
    }

    /**
     * Puts the main screen's status line back to the voice prompt.
     */
    private fun showMainContent() {
        // Does nothing when get() yields no activity.
        MainActivity.activityRef.get()?.updateVoiceStatus()
    }

    /**
     * Replaces the wake detector's sound player: the old SoundPool is released and its ids cleared
     * before a new player loads the chosen sound. Does nothing without a session.
     */
    fun initSounds() {
        session?.let {
            val engine = it.wakeDetector as WakeDetectorImpl
            engine.sessionHolder?.let { old ->
                AppLogger.info("SoundPlayer", "release")
                old.soundPool?.release()
                old.soundPool = null
                old.soundIds.clear()
            }
            val sfx = sound.SoundEffectPlayer(engine.context)
            engine.sessionHolder = sfx
            val list = listOf(R.raw.sound_log, R.raw.sound_goodbye, R.raw.sound_hi, R.raw.sound_wait, R.raw.sound_wake)
            val index = DeviceConfig.wakeupSoundIndex
            AppLogger.info("SoundPlayer", "initialize: index $index")
            // The stored index wraps around the five sounds, e.g. index 7 gives 7 % 5 = 2, the
            // third entry (sound_hi).
            val id = list[index % list.size]
            sfx.load(id)
        }
    }

    /**
     * True disables wakeup and sets textModel; false only re-enables wakeup and leaves textModel
     * unchanged, which wakeByButton clears.
     */
    fun setTextModel(value: Boolean) {
        session?.let {
            if (value) {
                it.setDisableWakeup(true)
                it.textModel = true
            } else {
                it.setDisableWakeup(false)
            }
            AppLogger.info("VoiceProcessor", "setTextModel: ${it.textModel} ${it.disableWakeup}")
        }
    }

    /**
     * Starts recognition as if woken: the recogniser begins listening, queued audio in the session
     * state is dropped, recognizing is set, VAD is paused and text mode ends before the UI shows
     * listening.
     */
    fun wakeByButton(keyDown: Boolean) {
        session?.let {
            MainActivity.activityRef
            MainActions.notifyServiceStopped()
            it.cloudRecognizer.beginListening(keyDown)
            it.recorder.sessionState.audioQueue.clear()
            it.recognizing = true
            it.vadPause("Wake by Button")
            it.textModel = false
            MainActions.setListening(true)
        }
    }

    fun disconnect() {
        session?.let {
            AppLogger.info("VoiceProcessor", "disconnect")
            it.cloudRecognizer?.let { recognizer ->
                val client = recognizer.client
                // Because let is inline, this return leaves disconnect entirely when the client is
                // not connected.
                if (client.connected.not()) return
                // Close code 1000 is the WebSocket normal-closure status.
                client.webSocket.close(1000, "User request")
            }
        }
    }

    /**
     * Waits one second, fills the raw JSON template with the device MAC and UUID, posts it to the
     * OTA URL and stores the whole reply under activation_info. It returns the activation code, an
     * empty SuccessResult when the reply has none, or an ErrorResult describing the failure.
     */
    suspend fun activateDevice(context: Context): ActivationResult {
        return try {
            withContext(Dispatchers.IO) {
                delay(1000)
                // Throws CancellationException if the caller was cancelled during the wait,
                // rethrown below.
                currentCoroutineContext().ensureActive()
            }
            val raw = context.resources.openRawResource(R.raw.ota_fg)
            val texts = raw.bufferedReader().use { it.readText() }
            val post = JSONObject(texts)
            val mac = DeviceConfig.deviceMac
            val uuid = DeviceConfig.deviceUuid
            // Missing credentials end the call before any request is built.
            if (mac.isEmpty() || uuid.isEmpty()) {
                return ErrorResult("Missing device credentials")
            }

            post.apply {
                put("mac_address", mac)
                put("uuid", uuid)
                // The template must contain a board object; otherwise getJSONObject throws
                // JSONException and a parsing error is returned.
                getJSONObject("board").apply {
                    put("mac", mac)
                    put("ssid", "Xiaomi")
                    // The last address number is random in 0..255, as nextInt's bound is
                    // exclusive.
                    put("ip", "192.168.31." + Random.nextInt(256))
                }
            }
            val builder = Request.Builder().url(DeviceConfig.otaUrl).apply {
                post(post.toString().toRequestBody("application/json".toMediaType()))
                addHeader("Device-Id", DeviceConfig.deviceMac)
                addHeader("Client-Id", DeviceConfig.deviceUuid)
                addHeader("X-Language", "zh-CN")
            }.build()

            val clientBuilder = OkHttpClient.Builder()
            val client = clientBuilder.build()
            // execute() blocks the current thread until the response arrives.
            val execute = client.newCall(builder).execute()
            if (execute.isSuccessful) {
                // string() reads and closes the body; the failure branch closes the response
                // explicitly instead.
                val body = execute.body?.string()
                if (body == null) {
                    ErrorResult("Empty response")
                } else {
                    val response = JSONObject(body)
                    // The reply is saved before the activation check, so it is stored even when it
                    // carries no code.
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putString("activation_info", response.toString()).apply()
                    if (response.has("activation")) {
                        // An activation object without a code string throws JSONException, caught
                        // below.
                        val code = response.getJSONObject("activation").getString("code")
                        SuccessResult(code)
                    } else {
                        SuccessResult("")
                    }
                }
            } else {
                execute.close()
                ErrorResult("HTTP Error: ${execute.code}")
            }
        } catch (e: IOException) {
            ErrorResult("Network error: ${e.message ?: "Unknown"}")
        } catch (e: JSONException) {
            ErrorResult("Data parsing error: ${e.message ?: "Invalid format"}")
        } catch (e: IllegalArgumentException) {
            // Covers e.g. an invalid OTA URL, which Request.Builder.url rejects with
            // IllegalArgumentException.
            ErrorResult("Invalid resource: ${e.message}")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ErrorResult("Unexpected error: ${e.message ?: "Unknown"}")
        }
    }
}
