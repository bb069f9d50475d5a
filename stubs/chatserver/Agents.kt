// A stand-in for the part of the vendor's cloud API that the agent screens reach through
// security.ServerUrls (the `vendor_server_address` setting): the device config endpoint
// (POST /obrolio/config/: the agent sync of a device whose code the server has registered, and
// the voice-clone actions) and the voice and emotion lists (GET /api/weixin/obrolio/resources).
// It keeps what it is sent and answers from it: the agents a device uploaded, the samples,
// synthesis tasks and cloned voices. Requests it does not serve fall through (null) to the next
// handler of ChatServer's dispatcher. Test scope only.
package chatserver

import java.util.Base64
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class AgentCloud {
    /** Every /obrolio/config/ body it was sent, in order. */
    val configBodies = CopyOnWriteArrayList<JSONObject>()
    /** The voice catalogue and its emotions, as GET resources serves them. */
    @Volatile var voices = JSONArray()
    @Volatile var emotions = JSONArray()
    /** Uploaded samples by voice id, synthesis tasks (uuid to voice id), and the saved clones. */
    val samples = ConcurrentHashMap<String, ByteArray>()
    val tasks = ConcurrentHashMap<String, String>()
    val clones = CopyOnWriteArrayList<JSONObject>()
}

private val clouds = Collections.synchronizedMap(WeakHashMap<ChatServer, AgentCloud>())

val ChatServer.cloud: AgentCloud get() = synchronized(clouds) { clouds.getOrPut(this) { AgentCloud() } }

internal fun ChatServer.agents(request: RecordedRequest): MockResponse? {
    val path = request.path ?: return null
    val url = request.requestUrl ?: return null
    if (request.method == "GET" && path.startsWith("/api/weixin/obrolio/resources")) {
        val data = when (url.queryParameter("type")) {
            "tts_voice_list" -> cloud.voices
            "tts_voice_emotions" -> cloud.emotions
            else -> return null
        }
        return json(JSONObject().put("data", data))
    }
    if (request.method == "GET" && path.startsWith("/obrolio/voice/")) {
        val voiceId = cloud.tasks[path.removePrefix("/obrolio/voice/").substringBefore(".")] ?: return null
        return MockResponse().setHeader("Content-Type", "audio/mp4").setBody(okio.Buffer().write(cloud.samples[voiceId]!!))
    }
    if (request.method != "POST" || !path.startsWith("/obrolio/config/")) return null
    val body = JSONObject(request.body.clone().readUtf8())
    // Registration and the agent sync (with register_code) go to the refusing registration server of Cloud.kt.
    if (body.has("register_code")) return null
    val data = JSONObject()
    when (body.optString("action")) {
        "voice_clone_list" -> data.put("list", JSONArray(cloud.clones))
        "voice_clone_audio_upload" -> {
            val audio = Base64.getMimeDecoder().decode(body.optString("audio_data"))
            if (audio.isEmpty()) return json(JSONObject().put("code", 1).put("message", "empty audio"))
            val id = "v" + audio.contentHashCode().toUInt().toString(16)
            cloud.samples[id] = audio
            data.put("voice_id", id)
        }
        "voice_clone_synthesis" -> {
            val voiceId = body.optString("voice_id")
            if (!cloud.samples.containsKey(voiceId)) return json(JSONObject().put("code", 2).put("message", "unknown voice"))
            // The first request opens a task; a poll with its uuid finds it done. The "synthesis"
            // is the sample itself, served back at audio_url.
            val task = body.optString("task_uuid")
            if (task.isEmpty()) {
                val uuid = "t" + (cloud.tasks.size + 1)
                cloud.tasks[uuid] = voiceId
                data.put("task_uuid", uuid).put("status", "processing")
            } else {
                data.put("task_uuid", task).put("status", "completed")
                    .put("audio_url", url.resolve("/obrolio/voice/$task.m4a").toString())
            }
        }
        "voice_clone_create" -> {
            val voiceId = body.optString("voice_id")
            if (!cloud.samples.containsKey(voiceId)) return json(JSONObject().put("code", 2).put("message", "unknown voice"))
            cloud.clones.removeIf { it.optString("name") == body.optString("voice_name") }
            cloud.clones.add(JSONObject().put("name", body.optString("voice_name")).put("id", voiceId))
        }
        else -> return null
    }
    cloud.configBodies.add(body)
    return json(JSONObject().put("code", 0).put("data", data))
}

private fun json(body: JSONObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())
