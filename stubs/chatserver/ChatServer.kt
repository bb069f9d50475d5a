// A stand-in for the vendor's chat server (the cloud WebSocket the app reaches through the
// `server_address` preference, and its OTA activation endpoint), which is not served. It speaks the
// protocol the app's code implies: hello, listen start/stop/detect, abort; it answers each turn with
// stt, llm (emotion), tts start/sentence_start/stop and Opus frames it encodes from real PCM. It has
// no speech recogniser or model: it echoes what it heard or was sent. Test scope only (it runs on
// okhttp's mockwebserver; the pom compiles it with the tests).
package chatserver

import cc.axyz.obrolio.audio.OpusDecoder
import cc.axyz.obrolio.audio.OpusEncoder
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

class ChatServer(port: Int = 0) : AutoCloseable {
    private val server = MockWebServer()
    /** Every text message the app sent, in order. */
    val received = CopyOnWriteArrayList<JSONObject>()
    /** Opus frames the app sent, and how many of them decoded to audible PCM. */
    @Volatile var audioFrames = 0
    @Volatile var voicedFrames = 0
    @Volatile var ttsFramesSent = 0
    val headers = CopyOnWriteArrayList<String>()
    val otaBodies = CopyOnWriteArrayList<JSONObject>()
    val codes = CopyOnWriteArrayList<String>()
    val hub = Hub { server.port }
    val mcp = Mcp(this)

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path ?: ""
                if (path.startsWith("/obrolio/ota")) return ota(request)
                media(request)?.let { return it }
                upload(request)?.let { return it }
                cloud(request)?.let { return it }
                hub.dispatch(request)?.let { return it }
                agents(request)?.let { return it }
                localServer(request)?.let { return it }
                if (path.startsWith("/mcp/vision")) return mcp.vision(request)
                plugins(request)?.let { return it }
                headers.add("Authorization=" + request.getHeader("Authorization") + " Device-Id=" + request.getHeader("Device-Id"))
                return MockResponse().withWebSocketUpgrade(Session())
            }
        }
        server.start(port)
    }

    val wsUrl get() = "ws://localhost:${server.port}/obrolio/v1/"
    val otaUrl get() = "http://localhost:${server.port}/obrolio/ota/"

    // shutdown() closes every socket, then gives each connection's task 5 s to end; on a busy
    // machine one may need longer. One still running after a second wait is left to end on its own
    // with its closed socket, as MockWebServer's own JUnit rule does (each test has its own server).
    override fun close() = try { server.shutdown() } catch (e: java.io.IOException) {
        try { server.shutdown() } catch (e: java.io.IOException) { System.err.println("ChatServer: $e") }
    }

    // The code is derived from the device's MAC, so each device gets its own.
    private fun ota(request: RecordedRequest): MockResponse {
        val body = JSONObject(request.body.readUtf8())
        otaBodies.add(body)
        val code = (abs(body.getString("mac_address").hashCode()) % 1000000).toString().padStart(6, '0').also { codes.add(it) }
        val reply = JSONObject()
            .put("websocket", JSONObject().put("url", wsUrl))
            .put("activation", JSONObject().put("code", code).put("message", "bind $code"))
        return MockResponse().setHeader("Content-Type", "application/json").setBody(reply.toString())
    }

    private inner class Session : WebSocketListener() {
        private val sessionId = "s-" + System.nanoTime()
        private val decoder = OpusDecoder()
        private var listening = false
        private var heardMs = 0
        private var quietMs = 0
        private var peak = 0
        private val echo = ArrayList<ByteArray>()
        @Volatile private var aborted = false

        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = JSONObject(text)
            received.add(msg)
            if (playMusic(webSocket, msg, sessionId)) return
            when (msg.optString("type")) {
                "hello" -> webSocket.send(JSONObject().put("type", "hello").put("transport", "websocket")
                    .put("session_id", sessionId)
                    .put("audio_params", JSONObject().put("format", "opus").put("sample_rate", 16000)
                        .put("channels", 1).put("frame_duration", 60)).toString())
                "listen" -> when (msg.optString("state")) {
                    "start" -> synchronized(this) { listening = true; heardMs = 0; quietMs = 0; peak = 0; echo.clear() }
                    "stop" -> endOfSpeech(webSocket)
                    "detect" -> {
                        webSocket.send(JSONObject().put("type", "stt").put("text", msg.optString("text")).put("session_id", sessionId).toString())
                        reply(webSocket, msg.optString("text"), null)
                    }
                }
                "abort" -> aborted = true
            }
            mcp.onMessage(webSocket, msg)
        }

        // Audio frames are decoded; speech followed by 600 ms of quiet (or a stop) ends the turn.
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            audioFrames++
            val pcm = decoder.decode(bytes.toByteArray())
            var level = 0
            for (i in 0 until pcm.size / 2) {
                level = maxOf(level, abs((pcm[2 * i].toInt() and 0xff) or (pcm[2 * i + 1].toInt() shl 8)))
            }
            var done = false
            synchronized(this) {
                if (!listening) return
                if (level > 1000) { voicedFrames++; heardMs += 60; quietMs = 0; peak = maxOf(peak, level); echo.add(pcm) }
                else if (heardMs > 0) quietMs += 60
                done = heardMs > 0 && quietMs >= 600
            }
            if (done) endOfSpeech(webSocket)
        }

        private fun endOfSpeech(webSocket: WebSocket) {
            val heard = synchronized(this) {
                if (!listening) return
                listening = false
                if (heardMs == 0) null else "heard ${heardMs} ms of speech, peak $peak"
            } ?: return
            webSocket.send(JSONObject().put("type", "stt").put("text", heard).put("session_id", sessionId).toString())
            reply(webSocket, heard, ArrayList(echo))
        }

        // The answer repeats the input; the spoken answer is the user's own audio, or a tone as
        // long as the text.
        private fun reply(webSocket: WebSocket, input: String, audio: List<ByteArray>?) {
            aborted = false
            val emotion = if (input.contains("?") || input.contains("？")) "thinking" else "happy"
            thread {
                Thread.sleep(300) // the model thinks
                webSocket.send(JSONObject().put("type", "llm").put("emotion", emotion)
                    .put("text", if (emotion == "happy") "😊" else "🤔").put("session_id", sessionId).toString())
                webSocket.send(JSONObject().put("type", "tts").put("state", "start").put("session_id", sessionId).toString())
                webSocket.send(JSONObject().put("type", "tts").put("state", "sentence_start")
                    .put("text", "You said: $input").put("session_id", sessionId).toString())
                Thread.sleep(200) // speech synthesis
                val encoder = OpusEncoder()
                val frames = audio?.takeIf { it.isNotEmpty() } ?: tone(input.length * 100)
                for (frame in frames) {
                    if (aborted) break
                    webSocket.send(encoder.encode(frame).toByteString())
                    ttsFramesSent++
                    Thread.sleep(60)
                }
                encoder.release()
                webSocket.send(JSONObject().put("type", "tts").put("state", "stop").put("session_id", sessionId).toString())
            }
        }

        private fun tone(ms: Int): List<ByteArray> = List(maxOf(ms, 600) / 60) { f ->
            ByteArray(1920).also { b ->
                for (i in 0 until 960) {
                    val v = (8000 * sin(2 * PI * 440 * (f * 960 + i) / 16000)).toInt()
                    b[2 * i] = v.toByte(); b[2 * i + 1] = (v shr 8).toByte()
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onOpen(webSocket: WebSocket, response: Response) {}
    }
}
