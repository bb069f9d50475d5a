/*
 * Runs one voice session against a WebSocket server. beginListening either opens the connection
 * through connect or, once connected, sends a listen start through startSession, which also asks
 * for voice-call audio focus. While a turn is started, processAudio cuts microphone PCM into fixed
 * frames, Opus-encodes them and sends them as binary messages. The connected, connecting and
 * started flags decide which path runs. Events put on the channel are emitted again, in order, by
 * a coroutine on the IO scope.
 */
package cc.axyz.obrolio.audio.impl

import android.media.AudioAttributes
import android.media.AudioManager
import android.os.Build
import android.util.Log
import androidx.media3.exoplayer.a_2
import cc.obrolio.AutoModeMessageBuilder
import cc.obrolio.CloudSocketListener
import cc.obrolio.MainActivity
import cc.obrolio.WebSocketSession
import cc.obrolio.ObroLioApplication
import cc.axyz.obrolio.audio.AudioChunk
import cc.axyz.obrolio.audio.AudioEvent
import cc.axyz.obrolio.audio.AudioEvents
import cc.axyz.obrolio.audio.OpusDecoder
import cc.axyz.obrolio.audio.OpusEncoder
import cc.axyz.obrolio.audio.VadActivity
import cc.axyz.obrolio.security.DeviceConfig
import cc.axyz.obrolio.tools.AudioRingBuffer
import cc.axyz.obrolio.tools.RootConfigLoader
import cc.axyz.obrolio.utils.AudioFocusListener
import cc.axyz.obrolio.utils.ConfigBuilder
import cc.axyz.obrolio.utils.LevelSetting
import cc.axyz.obrolio.utils.RateLimitedLog
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import listener.SessionListener
import audio.ActivityBinding
import okhttp3.Request
import org.json.JSONObject

/**
 * 负责具体的音频会话逻辑，包括 WebSocket 连接管理、音频焦点请求以及事件通知。
 */
class AudioSessionManager {

    // 单例实例。
    companion object {
        /**
         * The constructor never assigns this, so whoever holds the manager must set it.
         */
        var instance: AudioSessionManager? = null

        // 按配置选择服务端地址，并建立 WebSocket 连接。
        @JvmStatic
        fun connect(manager: AudioSessionManager) {
            val listener = SessionListener(manager)
            val client = manager.client
            // Servers are tried in order: the relay when a remote key exists and remote mode is
            // on, then a loopback server on the root config's port, else the configured server
            // URL. Remote mode with an empty key falls through to the later choices.
            val url = if (DeviceConfig.remoteKey.length > 0 && DeviceConfig.useRemote.get()) {
                "wss://relay.example:30923/obrolio/v1/"
            } else if (DeviceConfig.useLocalServer.get()) {
                "ws://127.0.0.1:${RootConfigLoader.loadConfig().server.port}/obrolio/v1/"
            } else {
                DeviceConfig.serverUrl
            }
            // Cleared before the new socket opens, so a true value left by an earlier socket is
            // not read while this one connects.
            MainActivity.wsConnected.set(false)
            // Each handshake carries the bearer token, protocol version 1, and the device and
            // client ids from DeviceConfig.
            val request = Request.Builder().url(url)
                .header("Authorization", "Bearer " + DeviceConfig.accessToken).header("Protocol-Version", "1")
                .header("Device-Id", DeviceConfig.deviceId).header("Client-Id", DeviceConfig.clientId)
                .build()
            val socketListener = CloudSocketListener(client, listener)
            // The new socket replaces client.webSocket, and its listener wraps a SessionListener
            // that holds this manager.
            client.webSocket = client.httpClient.newWebSocket(request, socketListener)
        }
    }

    // WebSocket 会话客户端，管理与服务端的 API 通信。
    val client: WebSocketSession = WebSocketSession()

    // 音频缓冲区。
    val helper: AudioRingBuffer = AudioRingBuffer()

    // 音频数据缓冲队列。
    val audioQueue: LinkedBlockingDeque<Any> = LinkedBlockingDeque()

    // Opus 编码器，将 PCM 音频转换为 Opus 格式。
    val encoder: OpusEncoder = OpusEncoder()

    // Opus 解码器，将 Opus 格式音频转换为 PCM。
    val decoder: OpusDecoder = OpusDecoder()

    // 事件通道，按顺序分发音频事件。
    val events: Channel<AudioEvent> = Channel(Channel.UNLIMITED)

    // 音频焦点管理器。
    var audioFocusHelper: ActivityBinding? = null

    // 监听状态标志：记录当前是否已开始监听。
    var started: Boolean = false

    // 连接状态标志：指示 WebSocket 是否已连接到服务端。
    var connected: Boolean = false

    // 连接进行中标志：标记 WebSocket 正在尝试连接，防止重复尝试。
    var connecting: Boolean = false

    // 中断标志：记录用户是否中断了语音对话。
    var interrupted: Boolean = false

    // 临时文本缓存，开始监听时清空。
    var pendingText: String = ""

    // 最后一次输出的文本。
    var lastText: String = ""

    // 会话 ID：为空时开始监听会使用随机生成的 ID。
    var sessionID: String = ""
        private set

    /**
     * Cancelling job stops the event pump and every coroutine launched on scope.
     */
    val job = Job()

    val scope: CoroutineScope

    init {
        // Stays null when the application instance is unavailable, and startSession then skips the
        // audio focus request.
        audioFocusHelper = ObroLioApplication.instance.get()
            ?.let { context -> ActivityBinding(context, this) }
        scope = CoroutineScope(Dispatchers.IO + job)
        scope.launch {
            // One consumer drains the unlimited channel, so events reach AudioEvents in the order
            // they were sent, and senders never suspend.
            for (event in events) AudioEvents.emitEvent(event)
        }

        // 按类名注册级别 3 的配置。
        val key = AudioSessionManager::class.java.simpleName
        // Registers a 3000 ms interval at level 3 under the key "AudioSessionManager". Each new
        // instance overwrites that same entry.
        val block: ConfigBuilder.() -> Unit = { interval = 3000L }
        val builder = ConfigBuilder()
        block(builder)
        val setting = LevelSetting(builder.interval)
        RateLimitedLog.loggers.getOrPut(key) { ConcurrentHashMap() }[3] = setting
    }

    fun sendAbort() {
        // Cleared first, so the next beginListening on a live connection starts a fresh turn.
        started = false
        val msg = JSONObject().apply {
            put("type", "abort")
        }.toString()
        client.sendText(msg)
    }

    fun startSession() {
        // An empty ID is replaced by a random number from 0 to 100000 inclusive. That number is
        // used only for this call and is not stored.
        val sid = sessionID.ifEmpty { (0..100000).random().toString() }
        client.lastSeenTime = System.currentTimeMillis()
        val array = WebSocketSession.buildContentArray("")
        val startOk = client.sendListenState(sid, "start", AutoModeMessageBuilder(array))
        // started follows the send result, so a failed start lets the next beginListening try
        // again.
        started = startOk

        if (startOk) {
            // Focus is requested only after the start message was sent. A refused request is only
            // logged, and the turn goes on.
            audioFocusHelper?.let { focusHelper ->
                val audioManager = focusHelper.audioManager as AudioManager?
                if (audioManager == null) {
                    Log.e("AudioFocusManagerKt", "AudioManager is null, cannot request audio focus.")
                } else {
                    val listener = focusHelper.focusListener as AudioFocusListener
                    // API 26 and later use a focus request object with voice-communication speech
                    // attributes, which is stored on the helper. Older versions use the
                    // stream-based call with transient, duckable gain.
                    val result = if (Build.VERSION.SDK_INT >= 26) {
                        val attributes = AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build()
                        val request = a_2.h(a_2.g().setAudioAttributes(attributes))
                            .setOnAudioFocusChangeListener(listener).build()
                        focusHelper.focusRequest = request
                        audioManager.requestAudioFocus(request)
                    } else {
                        audioManager.requestAudioFocus(
                            listener,
                            AudioManager.STREAM_VOICE_CALL,
                            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
                        )
                    }
                    if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        Log.w("AudioFocusManagerKt", "Audio focus request failed. Result: $result")
                    }
                }
            }
            // Reports no speech at the start of each turn.
            scope.launch { EmitIdleLambda()() }
        }
    }

    fun setSessionID(sessionID: String) {
        // Empty IDs are ignored, so once an ID is set this method cannot clear it.
        if (sessionID.isEmpty()) return
        this.sessionID = sessionID
    }

    fun beginListening(interrupt: Boolean) {
        pendingText = ""
        // Example: with interrupt, connected and started all true, sendAbort clears started, so
        // the code below calls startSession for a new turn.
        if (interrupt) {
            interrupted = true
            sendAbort()
        }
        if (connected) {
            if (started) {
                return
            } else {
                startSession()
            }
        } else if (!connecting) {
            // Set before launching, so repeated calls while the connection is pending open no
            // extra sockets. Nothing in this class clears it.
            connecting = true
            scope.launch { AudioSessionManager.connect(this@AudioSessionManager) }
        }
    }

    /**
     * Microphone audio goes up only while a listen turn is started: the ring buffer cuts it into
     * 1920-byte (60 ms) frames and each frame is sent as one opus packet.
     */
    fun processAudio(chunk: AudioChunk) {
        // Chunks that arrive outside a started turn are dropped, not buffered.
        if (!connected || !started) return
        helper.write(chunk.data)
        // Sends every whole frame and stops when read returns null.
        while (true) {
            val frame = helper.read(1920) ?: break
            // 1920 bytes are 960 16-bit samples, so 60 ms means 16 kHz mono.
            client.sendBinary(encoder.encode(frame))
        }
    }
}
