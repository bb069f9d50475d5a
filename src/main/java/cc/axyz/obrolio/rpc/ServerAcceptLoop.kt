/*
 * Runs a TCP server for plugin connections: each outer pass opens a listening socket, records its
 * port on the owner and in the mcphub .env file, then accepts clients while the owner is running.
 * Each client gets its own coroutine on the owner's scope, is stored in the owner's connections
 * map under a host:port key, and has its bytes fed to a MessageFramer whose text messages are
 * parsed as JSON. These messages pass uuid replies to freePermit, register plugins, and register
 * MCP tools, filling pluginMapping and toolsMapping with the connection key. When a client's
 * stream ends or fails, the owner's removePlugin is called with that key.
 */
package cc.axyz.obrolio.rpc

import android.util.Log
import cc.obrolio.ObroLioApplication
import cc.axyz.obrolio.fragment.SettingsFragment
import cc.axyz.obrolio.iot.core.PluginRegistry
import cc.axyz.obrolio.mcp.JsonSchemaTool
import cc.axyz.obrolio.mcp.McpServer
import cc.axyz.obrolio.tools.mcp.McpSettings
import cc.axyz.obrolio.utils.FileUtils
import com.google.common.util.concurrent.AppState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject
import unnamed.BinaryMessage
import unnamed.MessageFramer
import unnamed.TextMessage
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket

/**
 * 在指定端口监听插件连接，解析插件注册与 MCP 工具注册消息
 */
internal class ServerAcceptLoop(
    private val port: Int,
    private val owner: PluginRpcClient,
) {
    /**
     * The outer loop rebinds a fresh socket whenever the inner accept loop ends or throws, pausing
     * one second between passes, until the scope is cancelled.
     */
    suspend fun run(scope: CoroutineScope) {
        while (scope.isActive) {
            val socket = ServerSocket(port, 50, InetAddress.getByName("0.0.0.0"))
            owner.counter = socket.localPort
            val client2 = McpSettings.hubManager
            // 将实际监听端口写入 mcphub 的 .env 文件
            (ObroLioApplication.instance.get()?.let { File(it.filesDir, "proot/mcphub/app/.env") }?.takeIf { it.exists() })?.also {
                val map = HashMap<String, String>()
                map["THING_PORT"] = socket.localPort.toString()
                FileUtils.updateEnvFile(it, map)
            }

            try {
            // accept blocks, so a change to owner.running is only seen after the next client
            // connects or accept throws.
            while (owner.running) {
                val clientSocket = socket.accept()
                // 为每个客户端连接创建独立协程
                owner.scope.launch {
                    // 非调试模式下只接受本机连接
                    if (!SettingsFragment.debugModeUnlocked && clientSocket.inetAddress.hostAddress != "127.0.0.1") {
                        clientSocket.close()
                        return@launch
                    }
                    val key = "${clientSocket.inetAddress.hostAddress}:${clientSocket.port}"
                    val connectionInfo = ClientInfo(clientSocket)
                    // Many client coroutines write this shared map at once, so access is guarded
                    // by the map itself.
                    synchronized(owner.connections) { owner.connections.put(key, connectionInfo) }
                    try {
                        val inputStream = clientSocket.getInputStream()
                        // use closes the input stream when the read loop ends or throws.
                        inputStream.use { istream ->
                            val buf = ByteArray(1024)
                            val framer = MessageFramer(
                                onMessageReceived = { message ->
                                    when (message) {
                                        is BinaryMessage -> {
                                        }

                                        is TextMessage -> {
                                            try {
                                                val json = JSONObject(message.text)
                                                // A message carrying a uuid is handed whole to
                                                // freePermit and may still go on to be handled as an
                                                // action below.
                                                if (json.has("uuid")) {
                                                    val uuid = json.optString("uuid")
                                                    owner.freePermit(uuid, json)
                                                }
                                                if (json.optString("action") == "register") {
                                                    var type = json.optInt("type", 0)
                                                    // The connection is marked registered even when no
                                                    // plugin object follows.
                                                    owner.associateWith(key) { it.registered = true }
                                                    val plugin = json.optJSONObject("plugin")
                                                    if (plugin != null) {
                                                        try {
                                                            type = 1
                                                            // A later registration with the same plugin name
                                                            // overwrites the entry, so the name then points at
                                                            // the newest connection.
                                                            synchronized(owner.pluginMapping) {
                                                                val string = plugin.getString("name")
                                                                owner.pluginMapping.put(string, key)
                                                                Unit
                                                            }
                                                            owner.associateWith(key) { it.type = type }
                                                        } catch (e: Exception) {
                                                            Log.e("NotifyServer", "registerPlugins error", e)
                                                        }
                                                        val install = json.optJSONObject("install")
                                                        if (install != null) {
                                                            // If the plugin has no name this throws again, and
                                                            // the outer catch logs it and skips the rest of this
                                                            // message.
                                                            val name = plugin.getString("name")
                                                            val map = PluginRegistry.pluginsByName
                                                            // Only a name not yet in the registry gets a new
                                                            // remote plugin with the install info; an existing
                                                            // entry is left untouched.
                                                            if (!map.containsKey(name)) {
                                                                val remotePlugin = com.google.common.util.concurrent.w_2.remotePluginFromInfo(plugin)
                                                                remotePlugin.extraInfo = install
                                                                map.put(name, remotePlugin)
                                                            }
                                                        }
                                                    }
                                                }
                                                if (json.optString("action") == "register_mcp_tools") {
                                                    val tools = json.optJSONArray("tools")
                                                    // Called before the new list is read, even when
                                                    // tools is absent.
                                                    owner.removeFromToolsMapping(key)
                                                    if (tools != null) {
                                                        val instance = McpServer.instance
                                                        for (idx in 0 until tools.length()) {
                                                            val tool = tools.getJSONObject(idx)
                                                            val name = tool.optString("name")
                                                            val description = tool.optString("description")
                                                            val inputSchema = tool.optJSONObject("inputSchema")
                                                            // A tool without an inputSchema object is skipped
                                                            // entirely.
                                                            if (inputSchema != null) {
                                                                McpServer.addTool(JsonSchemaTool(name, description, inputSchema))
                                                                synchronized(owner.toolsMapping) {
                                                                    // McpServer.addTool runs for every tool, but the
                                                                    // mapping keeps whichever connection first claimed
                                                                    // the name.
                                                                    if (!owner.toolsMapping.containsKey(name)) { owner.toolsMapping.put(name, key) }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            } catch (e: Exception) {
                                                Log.e("NotifyServer", "解析消息失败", e)
                                            }
                                        }

                                        else -> {}
                                    }
                                },
                                onError = { error ->
                                    error.message
                                },
                            )
                            // read returns -1 when the client closes the stream, which ends the
                            // loop; an IOException instead leaves through the finally below.
                            while (true) {
                                val byteCount = inputStream.read(buf)
                                if (byteCount <= 0) {
                                    break
                                }
                                // The framer gets only the byteCount bytes actually read, since
                                // the rest of buf may hold data from an earlier read.
                                framer.feed(byteCount, buf)
                            }
                        }
                    } finally {
                        // Runs however the connection ends, so the key is always handed to the
                        // owner for cleanup.
                        owner.removePlugin(key)
                    }
                }
            }
            } finally {
                // Closing the listening socket frees the port before the next pass binds a new
                // one.
                socket.close()
            }
            delay(1000)
        }
    }
}
