/*
 * Handles one datagram from a UDP client, called on the receive thread. Event byte 1 carries a
 * UTF-8 JSON command that drives that client's AudioTrack. Event byte 0 carries raw audio, which
 * is queued for dispatch. Each command builds a reply JSON that echoes the action with a status
 * and message, and sends it back through AudioPlayServer.sendResponse. The per-client state in
 * ClientInfo, its track and audioQueue, is changed here and handed to AudioPlayServer.dispatch.
 * Every track call uses ?., so any action before "init" skips the track entirely.
 */
package cc.axyz.obrolio.audio

import android.util.Log
import org.json.JSONObject

/**
 * 客户端消息处理回调
 */
class ClientMessageHandler(private val server: AudioPlayServer) : (ClientInfo, Byte, ByteArray) -> Unit {

    /**
     * 判断消息类型
     */
    override fun invoke(client: ClientInfo, event: Byte, payload: ByteArray) {
        // Any event value other than 0 or 1 matches no branch and is ignored with no reply.
        when (event) {
            1.toByte() -> {
                // 文本消息，处理初始化、播放停止等操作
                val message = payload.toString(Charsets.UTF_8)

                // Everything from JSON parsing to sending the reply sits in this try, so malformed
                // JSON or a failed send ends in the catch below.
                try {
                    val json = JSONObject(message)
                    // optString returns a string even when the key is absent, so a missing action
                    // does not throw here.
                    val action = json.optString("action")
                    // The reply starts by echoing the requested action, and each branch then adds
                    // its status and message.
                    val responseJson = JSONObject().apply {
                        put("action", action)
                    }

                    when (action) {
                        "init" -> {
                            try {
                                // 设置 AudioTrack 参数用于基于此次连接的重新配置
                                client.track?.release()
                                // Clearing the field before creating the new track means a failed
                                // createAudioTrack leaves track null rather than pointing at the
                                // released one.
                                client.track = null
                                // createAudioTrack reads its settings from the same JSON object
                                // that carried the init command.
                                client.track = AudioPlayServer.createAudioTrack(json)

                                responseJson.apply {
                                    put("status", "success")
                                    put("message", "AudioTrack initialized")
                                }
                            } catch (e: Exception) {
                                responseJson.apply {
                                    put("status", "error")
                                    put("message", "Failed to initialize AudioTrack: ${e.message}")
                                }
                            }
                        }
                        "play" -> {
                            try {
                                // With no track yet, play() is skipped, but dispatch still runs
                                // and success is still reported.
                                client.track?.apply {
                                    play()
                                }
                                // This is the same dispatch call made after each incoming audio
                                // chunk, so chunks already waiting in audioQueue are handed on
                                // once playback starts.
                                server.dispatch(client)
                                responseJson.apply {
                                    put("status", "success")
                                    put("message", "Playback started")
                                }
                            } catch (e: Exception) {
                                responseJson.apply {
                                    put("status", "error")
                                    put("message", "Failed to start playback: ${e.message}")
                                }
                            }
                        }
                        "stop" -> {
                            try {
                                // Like pause and release, this reports success even when track is
                                // null, because the ?. call is simply skipped.
                                client.track?.stop()
                                responseJson.apply {
                                    put("status", "success")
                                    put("message", "Playback stopped")
                                }
                            } catch (e: Exception) {
                                responseJson.apply {
                                    put("status", "error")
                                    put("message", "Failed to stop playback: ${e.message}")
                                }
                            }
                        }
                        "pause" -> {
                            try {
                                client.track?.pause()
                                responseJson.apply {
                                    put("status", "success")
                                    put("message", "Playback paused")
                                }
                            } catch (e: Exception) {
                                responseJson.apply {
                                    put("status", "error")
                                    put("message", "Failed to pause playback: ${e.message}")
                                }
                            }
                        }
                        "release" -> {
                            try {
                                client.track?.release()
                                // Nulling the field after release keeps later ?. calls from
                                // reaching a released track. A new init is needed before playback
                                // works again.
                                client.track = null
                                responseJson.apply {
                                    put("status", "success")
                                    put("message", "AudioTrack released")
                                }
                            } catch (e: Exception) {
                                responseJson.apply {
                                    put("status", "error")
                                    put("message", "Failed to release AudioTrack: ${e.message}")
                                }
                            }
                        }
                        "info" -> {
                            // Success is set up front, and the catch below overwrites status and
                            // message if building the info fails.
                            responseJson.apply {
                                put("status", "success")
                                put("message", "AudioTrack info")
                            }
                            try {
                                val infoJson = JSONObject()
                                // Without a track, info stays an empty object while clientInfo is
                                // still filled in.
                                client.track?.apply {
                                    infoJson.apply {
                                        put("sampleRate", sampleRate)
                                        put("channelCount", channelCount)
                                        put("audioFormat", audioFormat)
                                        put("state", playState)
                                    }
                                }
                                // audioQueueSize is the number of payloads waiting in audioQueue
                                // at this moment.
                                val clientInfoJson = JSONObject().apply {
                                    put("address", client.address.hostAddress)
                                    put("port", client.port)
                                    put("lastActive", client.lastActive)
                                    put("processing", client.processing)
                                    put("audioQueueSize", client.audioQueue.size)
                                }
                                responseJson.apply {
                                    put("info", infoJson)
                                    put("clientInfo", clientInfoJson)
                                }
                            } catch (e: Exception) {
                                responseJson.apply {
                                    put("status", "error")
                                    put("message", "Failed to get AudioTrack info: ${e.message}")
                                }
                            }
                        }
                        else -> {
                            // Unknown or missing actions are answered with an error but change no
                            // state.
                            responseJson.apply {
                                put("status", "error")
                                put("message", "Unknown action: $action")
                            }
                        }
                    }

                    // 发送响应
                    val responseMsg = responseJson.toString()
                    // One reply is sent per text message. If sendResponse itself throws, the outer
                    // catch tries once more with an error reply.
                    server.sendResponse(client, responseMsg)

                } catch (e: Exception) {
                    // Logs the full decoded text. The error reply built here has no action field,
                    // unlike the replies from the branches.
                    Log.e("AudioPlayServer", "Error processing text message: $message", e)
                    val errorMsg = JSONObject().apply {
                        put("status", "error")
                        put("message", "Error processing request: ${e.message}")
                    }.toString()
                    server.sendResponse(client, errorMsg)
                }
            }
            // Audio payloads get no reply. They are appended to this client's queue, and the
            // server is asked to dispatch the client.
            0.toByte() -> {
                // 音频数据，放入队列并分发
                client.audioQueue.add(payload)
                server.dispatch(client)
            }
        }
    }
}
