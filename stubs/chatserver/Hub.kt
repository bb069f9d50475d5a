// A stand-in for the local MCP hub, a separate Node program that the app downloads (resource
// types mcp_hub / mcp_hub_patch of the vendor's cloud), unpacks and starts under proot with
// `bash start.sh`, and which cannot run here. Its package (hubArchive) holds app/.env and a
// start.sh that reads the .env the app wrote and asks this server (GET /hub/start) to serve the
// hub's API on that PORT, on loopback, with that API_TOKEN: GET /api/servers, GET /api/settings,
// POST /api/servers (register), PUT /api/servers/{name}, POST /api/servers/{id}/toggle and
// DELETE /api/servers/{id}, each with ?token=. It keeps the servers it is given. It runs no MCP
// server itself: a server's tools are the ones the test says it offers (tools). The cloud's
// resource list also gives the market entries (type mcp_market) that the test puts in market.
// Test scope only, beside ChatServer.
package chatserver

import java.io.File
import java.net.InetAddress
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class Hub(private val port: () -> Int) {
    /** Each call the hub's API got: "METHOD path body". */
    val requests = CopyOnWriteArrayList<String>()
    /** The servers registered, by name: their config with "enabled". */
    val servers = LinkedHashMap<String, JSONObject>()
    /** What each server offers, by server name: tool name to description. */
    val tools = ConcurrentHashMap<String, Map<String, String>>()
    /** Entries of the cloud's MCP market. */
    val market = CopyOnWriteArrayList<JSONObject>()
    /** Where the hub was started and the token it checks. */
    @Volatile var apiPort = 0
    @Volatile var token = ""
    private var api: MockWebServer? = null
    private val archive by lazy { hubArchive() }

    fun dispatch(request: RecordedRequest): MockResponse? {
        val url = request.requestUrl ?: return null
        return when (url.encodedPath) {
            "/api/weixin/obrolio/resources" -> resources(url.queryParameter("type") ?: "")
            "/hub/mcphub.tar" -> MockResponse().setBody(Buffer().write(archive))
            "/hub/start" -> {
                start(url.queryParameter("port")!!.toInt(), url.queryParameter("token")!!)
                json(JSONObject().put("success", true))
            }
            else -> null
        }
    }

    private fun resources(type: String): MockResponse? {
        val list = JSONArray()
        when (type) {
            "mcp_hub" -> list.put(JSONObject().put("name", "mcphub.tar").put("md5", md5(archive))
                .put("url", "http://127.0.0.1:${port()}/hub/mcphub.tar").put("urls", JSONArray())
                .put("type", JSONArray().put("mcp_hub")).put("description", "MCP Hub"))
            "mcp_hub_patch" -> {}
            "mcp_market" -> market.forEach { list.put(it) }
            else -> return null
        }
        // The app reads resource lists under "resources" and the market under "data".
        return json(JSONObject().put("resources", list).put("data", list))
    }

    /** The hub's package: mcphub-container.tar with app/.env and app/start.sh, in a tar. */
    private fun hubArchive(): ByteArray {
        val dir = File.createTempFile("mcphub", "").apply { delete(); mkdirs() }
        File(dir, "app").mkdirs()
        File(dir, "app/.env").writeText("PORT=3000\nAPI_TOKEN=\n")
        File(dir, "app/start.sh").writeText(
            ". ./.env\n" +
                "exec 3<>/dev/tcp/127.0.0.1/${port()}\n" +
                "printf 'GET /hub/start?port=%s&token=%s HTTP/1.1\\r\\nHost: 127.0.0.1\\r\\n\\r\\n' \"\$PORT\" \"\$API_TOKEN\" >&3\n" +
                "cat <&3\n"
        )
        tar(dir, "mcphub-container.tar", "app")
        tar(dir, "mcphub.tar", "mcphub-container.tar")
        return File(dir, "mcphub.tar").readBytes().also { dir.deleteRecursively() }
    }

    private fun tar(dir: File, name: String, entry: String) {
        check(ProcessBuilder("tar", "-cf", name, entry).directory(dir).start().waitFor() == 0)
    }

    fun start(port: Int, token: String) = synchronized(this) {
        api?.shutdown()
        this.token = token
        apiPort = port
        api = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = api(request)
            }
            start(InetAddress.getByName("127.0.0.1"), port)
        }
    }

    fun close() {
        api?.shutdown()
    }

    private fun api(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val body = request.body.readUtf8()
        requests.add("${request.method} ${url.encodedPath} $body")
        if (url.queryParameter("token") != token) {
            return json(JSONObject().put("success", false).put("message", "invalid token")).setResponseCode(401)
        }
        val path = url.pathSegments
        synchronized(servers) {
            return when {
                request.method == "GET" && url.encodedPath == "/api/servers" -> json(JSONObject().put("data", JSONArray().apply {
                    servers.forEach { (name, config) ->
                        val offered = tools[name]
                        put(JSONObject().put("name", name).put("enabled", config.optBoolean("enabled", true))
                            .put("status", if (offered != null && config.optBoolean("enabled", true)) "connected" else "disconnected")
                            .put("tools", JSONArray().apply {
                                offered?.forEach { (tool, description) -> put(JSONObject().put("name", tool).put("description", description)) }
                            }))
                    }
                }))
                request.method == "GET" && url.encodedPath == "/api/settings" -> json(JSONObject().put("data",
                    JSONObject().put("mcpServers", JSONObject().apply { servers.forEach { (name, config) -> put(name, JSONObject(config.toString())) } })))
                request.method == "POST" && url.encodedPath == "/api/servers" -> {
                    val data = JSONObject(body)
                    val name = data.getString("name")
                    if (servers.containsKey(name)) return json(JSONObject().put("success", false).put("message", "$name exists")).setResponseCode(409)
                    servers[name] = data.getJSONObject("config").put("enabled", true)
                    json(JSONObject().put("success", true).put("message", "added"))
                }
                path.size == 3 && servers[path[2]] == null -> json(JSONObject().put("success", false).put("message", "${path[2]} not found")).setResponseCode(404)
                request.method == "PUT" && path.size == 3 -> {
                    val enabled = servers[path[2]]!!.optBoolean("enabled", true)
                    servers[path[2]] = JSONObject(body).getJSONObject("config").put("enabled", enabled)
                    json(JSONObject().put("success", true).put("message", "updated"))
                }
                request.method == "DELETE" && path.size == 3 -> {
                    servers.remove(path[2])
                    json(JSONObject().put("success", true).put("message", "deleted"))
                }
                request.method == "POST" && path.size == 4 && path[3] == "toggle" && servers[path[2]] != null -> {
                    servers[path[2]]!!.put("enabled", JSONObject(body).getBoolean("enabled"))
                    json(JSONObject().put("success", true).put("message", "toggled"))
                }
                else -> json(JSONObject().put("success", false).put("message", "not found")).setResponseCode(404)
            }
        }
    }

    private fun json(body: JSONObject) =
        MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun md5(bytes: ByteArray) =
        MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
}
