// The stand-in chat server's side of the device's MCP and IoT links (the vendor's server is not
// served): after hello it sends the device's MCP server `initialize` (naming its own vision URL and
// a token), lists the device's tools page by page with `tools/list` and its cursor, then sends the
// `tools/call`s and `iot` commands the tests ask for. It logs every JSON-RPC reply the app sends
// back. Its vision endpoint answers a photo with a text made from what it was sent. Test scope only.
package chatserver

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.WebSocket
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class Mcp(private val server: ChatServer) {
    /** Every JSON-RPC reply the app sent in an "mcp" message, in order. */
    val replies = CopyOnWriteArrayList<JSONObject>()
    /** The tool names of the last complete tools/list, page by page. */
    val tools = CopyOnWriteArrayList<String>()
    /** How many tools/list pages the last listing took. */
    @Volatile var pages = 0
    /** What the vision endpoint was sent: the question and the photo's size, and the headers. */
    val photos = CopyOnWriteArrayList<String>()
    val token = "vision-token"
    val visionUrl get() = server.wsUrl.replace("ws://", "http://").replace("/obrolio/v1/", "/mcp/vision/explain")

    private val ids = AtomicInteger(1)
    private val waiting = CopyOnWriteArrayList<JSONObject>()
    private val listing = ArrayList<String>()
    private val listIds = CopyOnWriteArrayList<Int>()
    @Volatile private var socket: WebSocket? = null
    @Volatile private var ready = false

    /** A tools/call of [name]; it is sent once the tools are listed. Its reply is [reply] of the id. */
    fun call(name: String, arguments: JSONObject = JSONObject()): Int =
        send("tools/call", JSONObject().put("name", name).put("arguments", arguments))

    /** Any request, sent like a call once the tools are listed. */
    fun send(method: String, params: JSONObject): Int = request(method, params, false)

    /** The server's `iot` commands, sent on the current session (or after the next hello). */
    fun iot(vararg commands: JSONObject) {
        val message = JSONObject().put("type", "iot").put("commands", JSONArray(commands.toList()))
        if (ready) socket!!.send(message.toString()) else waiting.add(message)
    }

    fun reply(id: Int): JSONObject? = replies.firstOrNull { it.optInt("id") == id }

    private fun request(method: String, params: JSONObject, now: Boolean = true): Int {
        val id = ids.getAndIncrement()
        val payload = JSONObject().put("jsonrpc", "2.0").put("id", id).put("method", method).put("params", params)
        val message = JSONObject().put("type", "mcp").put("payload", payload)
        if (now || ready) socket!!.send(message.toString()) else waiting.add(message)
        return id
    }

    internal fun onMessage(webSocket: WebSocket, msg: JSONObject) {
        when (msg.optString("type")) {
            "hello" -> {
                socket = webSocket
                ready = false
                val vision = JSONObject().put("url", visionUrl).put("token", token)
                request("initialize", JSONObject().put("capabilities", JSONObject().put("vision", vision)))
                synchronized(listing) { listing.clear() }
                pages = 0
                listIds.add(request("tools/list", JSONObject().put("cursor", "")))
            }
            "mcp" -> {
                val payload = msg.getJSONObject("payload")
                replies.add(payload)
                if (!listIds.contains(payload.optInt("id"))) return
                val listed = payload.optJSONObject("result")?.optJSONArray("tools") ?: return
                pages++
                val next = payload.getJSONObject("result").optString("nextCursor")
                synchronized(listing) {
                    for (i in 0 until listed.length()) listing.add(listed.getJSONObject(i).getString("name"))
                    if (next.isNotEmpty()) return@synchronized
                    tools.clear()
                    tools.addAll(listing)
                }
                if (next.isNotEmpty()) {
                    listIds.add(request("tools/list", JSONObject().put("cursor", next)))
                    return
                }
                ready = true
                while (waiting.isNotEmpty()) webSocket.send(waiting.removeAt(0).toString())
            }
        }
    }

    // The multipart form of a photo to explain: the answer names what came.
    internal fun vision(request: RecordedRequest): MockResponse {
        val body = request.body.readByteArray()
        val text = String(body, Charsets.ISO_8859_1)
        val question = Regex("name=\"question\"\r\n(?:[^\r\n]+\r\n)*\r\n([^\r]*)\r\n").find(text)?.groupValues?.get(1)
        val jpeg = text.indexOf("\u00ff\u00d8\u00ff")
        photos.add("question=$question jpeg=${jpeg >= 0} Authorization=${request.getHeader("Authorization")}")
        return MockResponse().setHeader("Content-Type", "application/json")
            .setBody(JSONObject().put("success", true).put("text", "I see a photo of ${body.size} bytes; you asked: $question").toString())
    }
}
