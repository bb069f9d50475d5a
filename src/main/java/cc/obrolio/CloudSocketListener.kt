/*
 * Handles the cloud speech WebSocket. On open it marks the connection and sends a hello with the
 * client's features and audio format. Each incoming JSON text frame is dispatched on its type
 * field: it updates the shared AudioSessionManager, drives MainActivity's UI and forwards a
 * matching "cloud" event through PluginRpcClient. Binary frames are treated as encoded TTS audio,
 * which is decoded and pushed into the session's event channel. The server's hello reply publishes
 * plugin descriptors and IoT states and replays any listen request queued while connecting.
 * Closing and failure both reset McpServer.listedCount, clear the connected flag and clear the
 * loading message.
 */
package cc.obrolio

import androidx.lifecycle.lifecycleScope
import cc.axyz.obrolio.audio.impl.AudioSessionManager
import cc.axyz.obrolio.audio.AudioChunk
import cc.axyz.obrolio.audio.AudioOutputEvent
import cc.axyz.obrolio.audio.impl.emitTextEvent
import cc.axyz.obrolio.audio.impl.emitZeroEvent
import cc.axyz.obrolio.iot.core.PluginRegistry
import cc.axyz.obrolio.mcp.McpServer
import cc.axyz.obrolio.rpc.PluginRpcClient
import cc.axyz.obrolio.rpc.model.Message
import cc.axyz.obrolio.security.DeviceConfig
import cc.axyz.obrolio.utils.RateLimitedLog
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import listener.SessionListener
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import unnamed.RecorderControl
import org.json.JSONArray
import org.json.JSONObject

/**
 * cloudClient holds the socket, connected flag and session id used for sending. Every handler
 * casts audioBinding.value to AudioSessionManager, so it must hold one or the cast throws
 * ClassCastException.
 */
class CloudSocketListener(
    val cloudClient: WebSocketSession,
    val audioBinding: SessionListener
) : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) {
        // The opened socket may report before connect() has stored it; the hello goes on this one.
        cloudClient.webSocket = webSocket
        cloudClient.connected = true
        audioBinding.notifyConnectionState("", true)

        // The hello declares protocol version 1, MCP support and the audio the client streams:
        // Opus, 16000 Hz mono, 60 ms frames, which is 960 samples per frame (16000 × 0.06).
        val helloJson = JSONObject()
        helloJson.put("type", "hello")
        helloJson.put("version", 1)
        val featuresJson = JSONObject()
        featuresJson.put("mcp", true)
        helloJson.put("features", featuresJson)
        helloJson.put("transport", "websocket")
        val audioParamsJson = JSONObject()
        audioParamsJson.put("format", "opus")
        audioParamsJson.put("sample_rate", 16000)
        audioParamsJson.put("channels", 1)
        audioParamsJson.put("frame_duration", 60)
        helloJson.put("audio_params", audioParamsJson)

        // The hello is sent through cloudClient rather than the webSocket argument; this reaches
        // the same socket because it was stored on cloudClient above.
        cloudClient.sendText(helloJson.toString())
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        // A frame that is not JSON, or that lacks a string type, makes JSONObject or getString
        // throw JSONException. Types not matched below are ignored. A missing session_id becomes
        // an empty string, and that empty string is still passed to setSessionID.
        val json = JSONObject(text)
        val type = json.getString("type")
        val sessionId = json.optString("session_id", "")
        when (type) {
            "tts" -> {
                // state is required for tts frames; a state matched by no case below does nothing.
                val state = json.getString("state")
                when (state) {
                    "start" -> {
                        val audioSession = audioBinding.value as AudioSessionManager
                        audioSession.setSessionID(sessionId)
                        // started is reset before emitZeroEvent is launched on the session's own
                        // scope, so the emission runs asynchronously rather than on the socket
                        // thread.
                        audioSession.started = false
                        audioSession.scope.launch { emitZeroEvent() }

                        val ttsJson = JSONObject()
                        ttsJson.put("type", "cloud")
                        ttsJson.put("event", "tts_start")
                        ttsJson.put("session_id", sessionId)
                        // Each tts state is mirrored to plugins as a cloud event carrying the
                        // session id: tts_start, tts_text or tts_stop.
                        PluginRpcClient.sharedInstance.sendMessage(ttsJson.toString())
                    }

                    "sentence_start" -> {
                        val sentenceText = json.optString("text", "")
                        val sentenceSession = audioBinding.value as AudioSessionManager
                        sentenceSession.setSessionID(sessionId)

                        // The sentence is shown in the chat log and the floating overlay before it
                        // is forwarded. A frame without text shows and forwards an empty string.
                        MainActivity.appendMessage(sentenceText)
                        RecorderControl.showFloatingMessage(sentenceText)
                        val ttsJson = JSONObject()
                        ttsJson.put("type", "cloud")
                        ttsJson.put("event", "tts_text")
                        ttsJson.put("text", sentenceText)
                        ttsJson.put("session_id", sessionId)
                        PluginRpcClient.sharedInstance.sendMessage(ttsJson.toString())
                    }

                    "stop" -> {
                        val stopSession = audioBinding.value as AudioSessionManager
                        stopSession.setSessionID(sessionId)

                        val stopJson = JSONObject()
                        stopJson.put("type", "cloud")
                        stopJson.put("event", "tts_stop")
                        stopJson.put("session_id", sessionId)
                        PluginRpcClient.sharedInstance.sendMessage(stopJson.toString())
                        // audioFocusHelper is nullable; when it is null the safe call skips the
                        // release.
                        stopSession.audioFocusHelper?.release()
                    }
                }
            }

            "stt" -> {
                val text = json.optString("text", "")
                // The start_time sent to plugins is cloudClient.lastSeenTime as read when the
                // frame arrives, not a fresh clock reading.
                val elapsed = cloudClient.lastSeenTime
                val qSession = audioBinding.value as AudioSessionManager
                qSession.setSessionID(sessionId)
                val emitEvent = qSession.scope
                // Order: the recognised text is emitted on the session scope, then forwarded as an
                // asr event, then the status line is cleared with showStatus(null, false).
                emitEvent.launch { emitTextEvent(text) }
                val sttJson = JSONObject()
                sttJson.put("type", "cloud")
                sttJson.put("event", "asr")
                sttJson.put("text", text)
                sttJson.put("session_id", sessionId)
                sttJson.put("start_time", elapsed)
                PluginRpcClient.sharedInstance.sendMessage(sttJson.toString())
                MainActivity.showStatus(null, false)
            }

            "llm" -> {
                // optString with an empty default yields an empty string when the field is absent.
                val emotion = json.optString("emotion", "")
                val content = json.optString("text", "")
                val llmSession = audioBinding.value as AudioSessionManager
                llmSession.setSessionID(sessionId)
                // Both UI branches run under MainActivity.lock. The launches only schedule
                // coroutines, so the lock covers the decisions and the scheduling, not the
                // animations themselves.
                synchronized(MainActivity.lock) {
                    if (emotion != null) {
                        val activity = MainActivity.activityRef.get()
                        // If an activity is alive, the emotion animation runs in its
                        // lifecycleScope. Otherwise displayJob is null and the emotion goes to
                        // RecorderControl.launchServiceTask(1, emotion) instead.
                        val displayJob = if (activity != null) {
                            activity.lifecycleScope.launch {
                                PlayEmojiAnimation(
                                    activity,
                                    emotion
                                ).run()
                            }
                        } else {
                            null
                        }
                        if (displayJob == null) {
                            RecorderControl.launchServiceTask(
                                1,
                                emotion
                            )
                        }
                    }
                    // Text and the emoji animator are shown only when live2d is off and
                    // emojiEnabled is on, and only while an activity reference is still alive.
                    if (!DeviceConfig.live2dEnabled.get()) {
                        if (content != null) {
                            val voiceActivity = MainActivity.activityRef.get()
                            if (voiceActivity != null) {
                                if (DeviceConfig.emojiEnabled && !DeviceConfig.live2dEnabled.get()) {
                                    voiceActivity.runOnUiThread(AppendTextTask(voiceActivity, content, 1))
                                    // A new EmojiAnimator starts only when voiceJob is null or no
                                    // longer active. Back-to-back llm frames therefore each append
                                    // text but share one running animator.
                                    if (voiceActivity.voiceJob?.isActive != true) {
                                        voiceActivity.voiceJob = voiceActivity.lifecycleScope.launch {
                                            EmojiAnimator(
                                                voiceActivity
                                            ).run(this)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // The llm event is forwarded to plugins whether or not anything was displayed.
                val llmJson = JSONObject()
                llmJson.put("type", "cloud")
                llmJson.put("event", "llm")
                llmJson.put("emotion", emotion)
                llmJson.put("text", content)
                llmJson.put("session_id", sessionId)
                PluginRpcClient.sharedInstance.sendMessage(llmJson.toString())
            }

            "hello" -> {
                // Only enabled plugins that expose at least one setting or method are described.
                // An enabled plugin with neither is left out.
                val visiblePlugins = PluginRegistry.pluginsByName.values
                    .filter { (it.enabled && (it.settings.isNotEmpty() || it.methods.isNotEmpty())) }
                val descriptors = JSONArray()
                for (plugin in visiblePlugins) {
                    val pluginName = plugin.name
                    val pluginDescription = plugin.description
                    val pluginDescriptor = JSONObject()
                    pluginDescriptor.put("name", pluginName)
                    pluginDescriptor.put("description", pluginDescription)

                    val properties = JSONObject()
                    // Settings become a properties map keyed by setting name, each with its
                    // description and its type enum name lowercased; for example, a type named
                    // NUMBER becomes "number". A repeated name overwrites the earlier entry,
                    // because JSONObject.put replaces existing keys.
                    for (setting in plugin.settings) {
                        val name = setting.name
                        val settingDescription = setting.description
                        val settingType = setting.type.name.lowercase()
                        val property = JSONObject()
                        property.put("description", settingDescription)
                        property.put("type", settingType)
                        properties.put(name, property)
                    }
                    pluginDescriptor.put("properties", properties)

                    val methodsJson = JSONObject()
                    // Methods are keyed by name in the same way, with parameters converted by
                    // toDescriptorJson; a repeated method name also overwrites.
                    for (method in plugin.methods) {
                        val methodName = method.name
                        val methodDescription = method.description
                        val methodJson = JSONObject()
                        methodJson.put("description", methodDescription)
                        val parameters = method.parameters.toDescriptorJson()
                        methodJson.put("parameters", parameters)
                        methodsJson.put(methodName, methodJson)
                    }
                    pluginDescriptor.put("methods", methodsJson)
                    descriptors.put(pluginDescriptor)
                }
                descriptors.length()

                // Without a session id from the server a random one is used for the descriptor update
                val effectiveSessionId = sessionId.ifEmpty { val sourceString = (0..100000).random(); sourceString.toString() }
                val iotJson = JSONObject()
                iotJson.put("session_id", effectiveSessionId)
                iotJson.put("type", "iot")
                iotJson.put("update", true)
                iotJson.put("descriptors", descriptors)
                // The descriptor update goes straight to the cloud socket. The current IoT states
                // follow under the same effective id, so both messages carry one id.
                cloudClient.sendText(iotJson.toString())

                WebSocketSession.sendIotStates(cloudClient, effectiveSessionId)

                // The stored session id is the server's raw value, which may be empty, not the
                // random id used above.
                cloudClient.sessionId = sessionId
                val readySession = audioBinding.value as AudioSessionManager
                readySession.setSessionID(sessionId)
                // connected is set before the pending check, and connecting is cleared afterwards
                // on both paths. A queued request is therefore replayed at most once per hello.
                readySession.connected = true
                // A listen request made before the handshake finished is sent now
                if (readySession.connecting) {
                    // Queued text is sent as a detect listen state with its content array and then
                    // cleared. With nothing queued, a normal session start happens instead.
                    if (readySession.pendingText.isNotEmpty()) {
                        val pendingText = readySession.pendingText
                        val listenSession = readySession.client
                        val textArray = WebSocketSession.buildContentArray(pendingText)
                        listenSession.sendListenState(readySession.sessionID, "detect", TextMessageBuilder(pendingText, textArray))
                        readySession.pendingText = ""
                    } else {
                        readySession.startSession()
                    }
                }
                readySession.connecting = false

                val chatReadyJson = JSONObject()
                chatReadyJson.put("type", "cloud")
                chatReadyJson.put("event", "chat_ready")
                chatReadyJson.put("session_id", sessionId)
                // chat_ready tells plugins that the handshake with the server has finished.
                PluginRpcClient.sharedInstance.sendMessage(chatReadyJson.toString())
            }

            "iot" -> {
                val commands = json.optJSONArray("commands")
                if (commands != null) {
                    // A missing commands array does nothing, and an empty one returns from
                    // onMessage at once.
                    if (commands.length() <= 0) return
                    for (i in 0 until commands.length()) {
                        val command = commands.getJSONObject(i)
                        // name and method are required, so getString throws if either is absent. A
                        // command without a parameters object is skipped entirely and is not
                        // invoked.
                        val name = command.getString("name")
                        val method = command.getString("method")
                        val parameters = command.optJSONObject("parameters") ?: continue
                        // The whole command object is passed to the registry; name, method and
                        // parameters are read here only for the echo event and the status line.
                        PluginRegistry.invokeCommand(command)
                        val iotSession = audioBinding.value as AudioSessionManager
                        iotSession.setSessionID(sessionId)
                        val iotEventJson = JSONObject()
                        iotEventJson.put("type", "cloud")
                        iotEventJson.put("event", "iot")
                        iotEventJson.put("session_id", sessionId)
                        iotEventJson.put("name", name)
                        iotEventJson.put("method", method)
                        iotEventJson.put("parameters", parameters)
                        PluginRpcClient.sharedInstance.sendMessage(iotEventJson.toString())
                        MainActivity.showStatus("IOT调用: $name", false)
                    }
                }
            }

            "mcp" -> {
                // A frame without a payload object is dropped; otherwise the payload goes to
                // McpServer as is.
                val payload = json.optJSONObject("payload") ?: return
                McpServer.handleRequest(payload)
            }

            "info" -> {
                val info = json.optJSONObject("info")
                // action defaults to "unknown", which matches no case below, so an info object
                // without an action does nothing.
                val action = info?.optString("action", "unknown")
                if (info != null && action != null) {
                    val infoAction = action
                    when (infoAction) {
                        "tool_call" -> {
                            val funcName = info.optString("name", "")
                            val toolSource = info.optString("tool_source", "")
                            info.optString("call_id", "")
                            val status = info.optString("status", "")
                            info.optString("result", "")
                            // The label is chosen by tool_source, with a generic label built from
                            // the raw source for values not listed.
                            val msg = when (toolSource) {
                                "server_mcp" -> "🔧 服务端MCP: " + funcName
                                "mcp_endpoint" -> "🔧 MCP接入点: " + funcName
                                "device_iot" -> "🔧 设备IoT: " + funcName
                                "device_mcp" -> "🔧 设备MCP: " + funcName
                                "server_plugin" -> "🔧 服务端插件: " + funcName
                                else -> "🔧 " + toolSource + ": " + funcName
                            }
                            // Only the in_progress status shows the label as loading. Any other
                            // status, including an empty one, clears the message.
                            if (status == "in_progress") {
                                Message.setMessageLoading(msg, true)
                            } else {
                                Message.setMessageLoading("", false)
                            }
                        }

                        "music" -> {
                            val musicInfo = info.optJSONObject("info")
                            // Each music field falls back to a default when the nested info object
                            // or the field is missing. Lyrics and playback happen only when url is
                            // non-empty.
                            val musicTitle = musicInfo?.optString("title", "未知") ?: "未知"
                            val artist = musicInfo?.optString("artist", "未知") ?: "未知"
                            val cover = musicInfo?.optString("cover", "") ?: ""
                            val musicUrl = musicInfo?.optString("url", "") ?: ""
                            val musicLrc = musicInfo?.optString("lrc", "") ?: ""
                            if (musicUrl.isNotEmpty()) {
                                val lyricActivity = MainActivity.activityRef.get()
                                if (lyricActivity != null) {
                                    // Lyrics are parsed only if an activity is alive, but playback
                                    // is started through MainScope either way.
                                    lyricActivity.lifecycleScope.launch {
                                        parseLyric(
                                            lyricActivity,
                                            musicLrc,
                                            musicTitle,
                                            artist
                                        )
                                    }
                                }
                                Message.setMessageLoading("🎵: 播放音乐", false)
                                MainScope().launch {
                                    StartMusicServiceAction(
                                        musicUrl,
                                        musicTitle,
                                        artist,
                                        cover
                                    )()
                                }
                            }
                        }

                        "started" -> {
                            // started shows its label with the loading flag false; ready below
                            // shows its label with the flag true.
                            val isTTSSentence = false
                            Message.setMessageLoading("回答中💬", isTTSSentence)
                        }

                        "ready" -> {
                            Message.setMessageLoading("思考中🤔", true)
                        }

                        "stopped" -> {
                            Message.setMessageLoading("", false)
                        }
                    }
                }
            }
        }
    }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        // Every binary frame is taken as one encoded audio frame; it is decoded and queued with
        // the receipt time in milliseconds. trySend never suspends, and getOrThrow throws when the
        // send fails, for example on a full or closed channel.
        val byteArray = bytes.toByteArray()
        val session = audioBinding.value as AudioSessionManager
        val audioData = session.decoder.decode(byteArray)
        session.events.trySend(AudioOutputEvent(AudioChunk(audioData, System.currentTimeMillis()))).getOrThrow()
        // The byte count is logged under the CloudSpeech tag through the rate-limited logger,
        // keyed on the session.
        RateLimitedLog.logRateLimited(session, "CloudSpeech", "onTTSAudio: ${byteArray.size}")
    }

    /**
     * onClosing and onFailure perform the same reset and differ only in the reason passed to
     * notifyConnectionState.
     */
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        McpServer.listedCount = 0
        cloudClient.connected = false
        audioBinding.notifyConnectionState(reason, false)
        Message.setMessageLoading("", false)
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        McpServer.listedCount = 0
        cloudClient.connected = false
        // A throwable without a message is reported as "Unknown error".
        audioBinding.notifyConnectionState(t.message ?: "Unknown error", false)
        Message.setMessageLoading("", false)
    }
}
