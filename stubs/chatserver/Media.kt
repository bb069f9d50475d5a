// A stand-in for the vendor's media endpoints, which are not served: the Live2D model catalogue
// (`resources?type=live2d_list`) and each model's zip, the music track, and the `info` music message
// the chat server sends when asked to play a song. The models are built from the name asked for
// (a model3.json naming motion groups and the server's own emotions as expressions); the track is a
// tone as long as the song's lyric. Test scope only, like ChatServer.
package chatserver

import java.io.ByteArrayOutputStream
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.PI
import kotlin.math.sin
import okhttp3.WebSocket
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

private val logs = Collections.synchronizedMap(WeakHashMap<ChatServer, MutableList<String>>())

/** The media paths requested, in order. */
val ChatServer.mediaRequests: MutableList<String> get() = synchronized(logs) { logs.getOrPut(this) { CopyOnWriteArrayList() } }

/** The models the catalogue offers. */
val liveModels = listOf("Fox", "Owl")

internal fun ChatServer.media(request: RecordedRequest): MockResponse? {
    val url = request.requestUrl ?: return null
    val base = "http://${url.host}:${url.port}"
    return when {
        url.encodedPath == "/api/weixin/obrolio/resources" && url.queryParameter("type") == "live2d_list" -> {
            mediaRequests.add(request.path!!)
            val resources = JSONArray()
            for (name in liveModels) resources.put(modelInfo(name, base))
            MockResponse().setHeader("Content-Type", "application/json")
                .setBody(JSONObject().put("resources", resources).toString())
        }
        url.encodedPath.startsWith("/media/live2d/") -> {
            mediaRequests.add(request.path!!)
            val name = URLDecoder.decode(url.encodedPath.removePrefix("/media/live2d/").removeSuffix(".zip"), "UTF-8")
            MockResponse().setBody(Buffer().write(modelZip(name, base)))
        }
        url.encodedPath.startsWith("/media/music/") -> {
            mediaRequests.add(request.path!!)
            MockResponse().setHeader("Content-Type", "audio/wav").setBody(Buffer().write(wav(LYRIC_LINES * 1000)))
        }
        else -> null
    }
}

private const val LYRIC_LINES = 3

private fun modelInfo(name: String, base: String) = JSONObject().put("title", name).put("dir", name)
    .put("description", "$name, a stand-in model").put("author", "stand-in").put("version", "v1.0")
    .put("url", "$base/media/live2d/${URLEncoder.encode(name, "UTF-8")}.zip")

// <name>.json (the list's metadata) beside <name>/<name>.model3.json and its expressions.
private fun modelZip(name: String, base: String): ByteArray {
    val expressions = JSONArray()
    for (emotion in listOf("happy", "thinking")) {
        expressions.put(JSONObject().put("Name", emotion).put("File", "expressions/$emotion.exp3.json"))
    }
    val motion = { file: String -> JSONArray().put(JSONObject().put("File", file)) }
    val model3 = JSONObject().put("Version", 3).put("FileReferences", JSONObject()
        .put("Moc", "$name.moc3").put("Textures", JSONArray())
        .put("Motions", JSONObject().put("Idle", motion("motions/idle.motion3.json"))
            .put("TapBody", motion("motions/tap.motion3.json")))
        .put("Expressions", expressions))
    val out = ByteArrayOutputStream()
    ZipOutputStream(out).use { zip ->
        val put = { path: String, text: String ->
            zip.putNextEntry(ZipEntry(path)); zip.write(text.toByteArray()); zip.closeEntry()
        }
        put("$name.json", modelInfo(name, base).toString())
        put("$name/$name.model3.json", model3.toString())
        for (emotion in listOf("happy", "thinking")) {
            put("$name/expressions/$emotion.exp3.json", JSONObject().put("Type", "Live2D Expression").toString())
        }
    }
    return out.toByteArray()
}

/**
 * "play <song>" sent as text is answered with the `info` music message: the track's address and a
 * lyric of one line a second. Returns false for anything else.
 */
internal fun ChatServer.playMusic(webSocket: WebSocket, msg: JSONObject, sessionId: String): Boolean {
    val text = msg.optString("text")
    if (msg.optString("state") != "detect" || !text.startsWith("play ")) return false
    val song = text.removePrefix("play ").trim()
    val base = wsUrl.replace("ws://", "http://").substringBefore("/obrolio")
    val lrc = (0 until LYRIC_LINES).joinToString("\n") { "[00:0$it.00]$song, line ${it + 1}" }
    val info = JSONObject().put("title", song).put("artist", "stand-in").put("cover", "")
        .put("url", "$base/media/music/${URLEncoder.encode(song, "UTF-8")}.wav").put("lrc", lrc)
    webSocket.send(JSONObject().put("type", "info").put("session_id", sessionId)
        .put("info", JSONObject().put("action", "music").put("info", info)).toString())
    return true
}

// 16 kHz mono 16-bit PCM in a WAV header.
private fun wav(ms: Int): ByteArray {
    val samples = 16 * ms
    val out = ByteArrayOutputStream()
    val le = { v: Int, n: Int -> for (i in 0 until n) out.write((v shr (8 * i)) and 0xff) }
    out.write("RIFF".toByteArray()); le(36 + 2 * samples, 4); out.write("WAVEfmt ".toByteArray())
    le(16, 4); le(1, 2); le(1, 2); le(16000, 4); le(32000, 4); le(2, 2); le(16, 2)
    out.write("data".toByteArray()); le(2 * samples, 4)
    for (i in 0 until samples) le((6000 * sin(2 * PI * 330 * i / 16000)).toInt(), 2)
    return out.toByteArray()
}
