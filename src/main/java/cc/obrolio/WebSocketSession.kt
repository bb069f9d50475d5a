/*
 * Wraps an OkHttp WebSocket, assigned from outside, and sends text or binary frames only while
 * connected is true. Construction sets McpServer.session to an RsaCipher around this session and
 * rebuilds the MCP tool list with the device status tool first. sendListenState pushes plugin
 * states through sendIotStates before sending its listen message.
 */
package cc.obrolio

import cc.axyz.obrolio.fragment.AgentStoreFragment
import cc.axyz.obrolio.iot.core.PluginRegistry
import cc.axyz.obrolio.mcp.DeviceStatusProvider
import cc.axyz.obrolio.mcp.McpServer
import cc.axyz.obrolio.mcp.PropertySet
import cc.axyz.obrolio.mcp.board.BoardRegistry
import cc.axyz.obrolio.security.DeviceConfig
import cc.axyz.obrolio.tools.mcp.AgentStore
import com.google.common.util.concurrent.w_2
import okhttp3.OkHttpClient
import okhttp3.WebSocket
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject
import schema.IotProperty
import app.util.RsaCipher
import java.io.File
import java.util.concurrent.TimeUnit

class WebSocketSession {
    /**
     * Must be assigned before connected is set true; both send methods read it only then.
     */
    lateinit var webSocket: WebSocket
    var connected: Boolean = false
    var lastSeenTime: Long = 0L

    /**
     * A read timeout of 0 disables OkHttp's read timeout, so an idle long-lived socket is not
     * dropped.
     */
    val httpClient: OkHttpClient = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    var sessionId: String = ""

    init {
        McpServer.session = RsaCipher(this@WebSocketSession)
        // Register the device status tool first, then put the previously registered tools back after it
        val saved = McpServer.tools.toList()
        McpServer.tools.clear()
        val hw = BoardRegistry.INSTANCE
        McpServer.registerTool(
            name = "self.get_device_status",
            description = "Provides the real-time information of the device, including the current status of the audio speaker, screen, battery, network, etc.\n" +
                    "Use this tool for: \n" +
                    "1. Answering questions about current condition (e.g. what is the current volume of the audio speaker?)\n" +
                    "2. As the first step to control the device (e.g. turn up / down the volume of the audio speaker, etc.)",
            properties = PropertySet(),
            callback = DeviceStatusProvider(hw)
        )
        // A toggle's init action runs only when its preference under btn.key is true, defaulting
        // to btn.enabled when unset.
        for (btn in McpServer.featureToggles) {
            if (McpServer.getBooleanPref(btn.key, btn.enabled)) {
                btn.initAction.invoke(hw)
            }
        }

        // Through addTool, so that tools registered again above are not listed twice after a reconnect.
        saved.forEach(McpServer::addTool)
    }

    /**
     * While disconnected returns false without sending; otherwise returns WebSocket.send's result,
     * which is false when OkHttp cannot enqueue the frame.
     */
    fun sendBinary(payload: ByteArray): Boolean {
        return if (connected) {
            webSocket.send(ByteString.of(*payload))
        } else {
            false
        }
    }

    fun sendText(json: String): Boolean = if (connected) webSocket.send(json) else false

    /**
     * The sessionId parameter shadows the field; the return value reflects only the listen
     * message, not the IoT update sent first.
     */
    fun sendListenState(sessionId: String, jwtPayload: String, ttsUrl: (JSONObject) -> Unit): Boolean {
        sendIotStates(this, sessionId)

        val root = JSONObject()
        root.put("session_id", sessionId)
        root.put("type", "listen")
        root.put("state", jwtPayload)

        // A file helper.json yields helper; null when the agent, its path or the file is missing.
        val latest = AgentStore.findAgent(DeviceConfig.currentAgent)
            ?.filePath
            ?.let { File(it) }
            ?.takeIf { it.exists() }
            ?.nameWithoutExtension

        latest?.let {
            root.put("client_agent", it)
            // The reload flag is reset only when an agent file exists, while pendingFlag below is
            // reset on every call.
            val reloaded = AgentStoreFragment.reloadFlag.getAndSet(false)
            root.put("client_agent_reload", reloaded)
        }
        if (MainActivity.pendingFlag.getAndSet(false)) {
            root.put("client_agent_clear", true)
        }

        // The callback can add fields to root before it is serialized.
        ttsUrl.invoke(root)
        return sendText(root.toString())
    }

    class ContentBuilder {
        val list = JSONArray()
    }

    companion object {
        @JvmStatic
        fun buildContentArray(str: String): JSONArray {
            val core = ContentBuilder()
            val app = w_2.voiceController()
            val pendingText = app.pendingText
            // The pending value is consumed once: without it the array is empty and str is
            // dropped; with it, an input_text entry for str precedes an input_image entry using
            // that value.
            app.pendingText = null
            val array = core.list
            pendingText?.let {
                array.put(JSONObject().apply {
                    put("type", "input_text")
                    put("text", str)
                })
                array.put(JSONObject().apply {
                    put("type", "input_image")
                    put("image_url", it)
                })
            }
            return array
        }

        @JvmStatic
        fun sendIotStates(j: WebSocketSession, sessionID: String) {
            val arr = JSONArray()
            val reg = PluginRegistry
            // pluginsByType is cleared as a side effect; a kept plugin with methods but no
            // settings gets an empty state object.
            reg.pluginsByType.clear()
            val plugins = reg.pluginsByName.values
                .filter { it.enabled && (it.settings.isNotEmpty() || it.methods.isNotEmpty()) }
            for (plugin in plugins) {
                val obj = JSONObject()
                obj.put("name", plugin.name)
                val states = JSONObject()
                for (fn in plugin.settings) {
                    val key = fn.name
                    val value = fn.getter(key)
                    // Wrong-typed values fall back to defaults: a non-Boolean becomes false, a
                    // non-Number becomes 0.
                    states.put(key, when (fn.type) {
                        IotProperty.ValueType.BOOLEAN -> (value as? Boolean) ?: false
                        IotProperty.ValueType.NUMBER  -> (value as? Number)  ?: 0
                        // null is sent as an empty string.
                        IotProperty.ValueType.STRING  -> "${value ?: ""}"
                    })
                }
                obj.put("state", states)
                arr.put(obj)
            }

            // Only send an update when at least one plugin reported its state
            val anySettings = plugins.isNotEmpty()
            if (anySettings) {
                // An empty id becomes a random number from 0 to 100000 inclusive; the send result
                // is ignored.
                val sid = sessionID.ifEmpty { (0..100000).random().toString() }
                val msg = JSONObject()
                msg.put("session_id", sid)
                msg.put("type", "iot")
                msg.put("update", true)
                msg.put("states", arr)
                j.sendText(msg.toString())
            }
        }
    }
}
