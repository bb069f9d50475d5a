/*
 * Prepares and talks to a local MCP hub. setupEnvironment picks a loopback port and a random
 * token, waits for the RPC ports, and writes them into two .env files. addServer and fetchServers
 * then reach the hub over HTTP at getBaseUrl. All three share state through McpSettings, so
 * setupEnvironment has to run before the others use the port and token. fetchServers turns the
 * hub's JSON server list into UI items with status, tools, symbol and color.
 */
package cc.axyz.obrolio.tools.mcp

import android.content.Context
import cc.axyz.obrolio.rpc.LazyHolder
import cc.axyz.obrolio.rpc.PluginRpcClient
import cc.axyz.obrolio.security.NoOpClientConfigurer
import cc.axyz.obrolio.security.TrustManagerHolder
import cc.axyz.obrolio.ui.model.McpServerItem
import cc.axyz.obrolio.ui.screens.ToolsItem
import cc.axyz.obrolio.ui.model.ServerStatus
import cc.axyz.obrolio.utils.FileUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.ServerSocket
import java.security.SecureRandom
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager

class McpHubManager {
    suspend fun setupEnvironment(context: Context) {
        McpSettings.port = 3000
        McpSettings.token = "YOUR_API_TOKEN"
        // Pick a free local port for the hub; -1 when none could be opened
        McpSettings.port = try {
            val socket = ServerSocket(0)
            val localPort = socket.localPort
            socket.close()
            localPort
        } catch (e: IOException) {
            e.printStackTrace()
            -1
        }
        // Builds a 32-character token, with each character drawn by SecureRandom from the 62
        // letters and digits below.
        val random = SecureRandom()
        val builder = StringBuilder(32)
        for (i in 0 until 32) {
            builder.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"[random.nextInt(62)])
        }
        McpSettings.token = builder.toString()

        val envFile = File(context.filesDir, "proot/mcphub/app/.env")
        // Without the hub's .env the port falls back to 3000 and nothing is written; the new token
        // stays in McpSettings but is not written to any file.
        if (!envFile.exists()) {
            McpSettings.port = 3000
            return
        }

        val kv = hashMapOf(Pair("PORT", McpSettings.port.toString()),
            Pair("API_TOKEN", McpSettings.token),
            Pair("HOST", "127.0.0.1"),
        )

        var rpcPort = 0
        var thingPort = 0
        // Polls every 200 ms until both the RPC server port and the plugin counter are non-zero.
        // If mcpHubJob is null or inactive the loop never runs, and both values are written as 0.
        while (McpSettings.mcpHubJob?.isActive == true) {
            rpcPort = LazyHolder.instance.boundPort
            thingPort = PluginRpcClient.sharedInstance.counter
            if (rpcPort == 0 || thingPort == 0) {
                delay(200)
                continue
            }
            break
        }
        kv["RPC_PORT"] = rpcPort.toString()
        kv["THING_PORT"] = thingPort.toString()
        FileUtils.updateEnvFile(envFile, kv)

        // The second file gets the same keys plus MCP_HUB_PORT and MCP_HUB_TOKEN; these are added
        // only after the first write, so the hub's own .env does not carry them.
        val mcpConfig = File(context.filesDir, "alpine/rootfs/root/.env")
        // Creates the parent directories when they are missing or when the parent is null.
        if (mcpConfig.parentFile?.exists()?.not() ?: true) {
            mcpConfig.parentFile?.mkdirs()
        }
        kv["MCP_HUB_PORT"] = McpSettings.port.toString()
        kv["MCP_HUB_TOKEN"] = McpSettings.token
        FileUtils.updateEnvFile(mcpConfig, kv)
    }

    suspend fun addServer(
        name: String,
        command: String,
        url: String,
        type: String,
        args: List<String>,
        env: Map<String, String>
    ) : Pair<Boolean, String?> {
        // A non-empty url wins over command and requires type sse or streamable-http. A command
        // alone means stdio: command "npx" with url "" gives "stdio". If neither is set, failure
        // is returned without any request.
        val typeStr = when {
            url.isNotEmpty() -> when (type) {
                "sse", "streamable-http" -> type
                else -> return Pair(false, "Invalid type, url must be sse or streamable-http.")
            }
            command.isNotEmpty() -> "stdio"
            else -> return Pair(false, "url or command must be set.")
        }
        val data = JSONObject().apply {
            put("name", name)
            put("config", JSONObject().apply {
                if (command.isNotEmpty()) {
                    put("command", command)
                }
                if (url.isNotEmpty()) {
                    put("url", url)
                }
                // typeStr is never empty here, so type is always written.
                if (typeStr.isNotEmpty()) {
                    put("type", typeStr)
                }
                if (args.isNotEmpty()) {
                    put("args", JSONArray().apply {
                        args.forEach { put(it) }
                    })
                }
                // env is always sent, as an empty object when the map is empty.
                put("env", JSONObject().apply {
                    env.forEach { (key, value) -> put(key, value) }
                })
            })
        }
        // The JSON body is handed to ServerRegisterRequest on the IO dispatcher, and its pair is
        // returned unchanged.
        return withContext(Dispatchers.IO) { ServerRegisterRequest(data) }
    }

    /**
     * 获取 MCP 服务器列表
     */
    suspend fun fetchServers(): List<McpServerItem> {
        val servers = mutableListOf<McpServerItem>()
        withContext(Dispatchers.IO) {
            // Throws if no trust manager has been set; the TLS context and socket factory are
            // built from it again on every call.
            val trustManager = TrustManagerHolder.trustManager!!
            val sslContextInstance: SSLContext =
                SSLContext.getInstance("TLS").apply {
                    init(null, arrayOf<TrustManager>(trustManager), null)
                }
            val client = OkHttpClient.Builder().apply {
                sslSocketFactory(
                    sslContextInstance.socketFactory,
                    trustManager
                )
                NoOpClientConfigurer.invoke(this)
            }.build()

            // The token is sent as a query parameter to the loopback base URL.
            val request = Request.Builder()
                .url("${getBaseUrl()}/api/servers?token=${McpSettings.token}")
                .build()

            // Any exception, non-2xx status or non-JSON Content-Type yields null, and the method
            // then returns an empty list.
            val responseBody = try {
                client.newCall(request).execute().use { response ->
                    val contentType = response.headers["Content-Type"]
                    if (response.isSuccessful && contentType != null && contentType.contains("application/json")) {
                        response.body?.string()
                    } else {
                        null
                    }
                }
            } catch (e: Exception) {
                null
            }

            responseBody?.let { json ->
                val serverArrays = JSONObject(json).optJSONArray("data")
                serverArrays?.let { jsonArray ->
                    for (i in 0 until jsonArray.length()) {
                        val item = jsonArray.getJSONObject(i)
                        val name = item.optString("name")
                        val status = item.optString("status")
                        val enabled = item.optBoolean("enabled")
                        val tools = item.optJSONArray("tools")
                        // enabled=false overrides any status: "connected" with enabled false gives
                        // DISABLED.
                        val serverStatus = when (status) {
                            "connected" -> ServerStatus.ONLINE
                            "disconnected" -> ServerStatus.OFFLINE
                            else -> ServerStatus.STARTING
                        }.run {
                            if (!enabled) ServerStatus.DISABLED else this
                        }
                        val mcpTools = mutableListOf<ToolsItem>()
                        tools?.let {
                            for (j in 0 until it.length()) {
                                val tool = it.getJSONObject(j)
                                val toolName = tool.optString("name")
                                // Newlines become spaces so each description stays on one line;
                                // the tool name fills both of the first two ToolsItem fields.
                                val description = tool.optString("description").replace("\n", " ")
                                mcpTools.add(ToolsItem(toolName, toolName, description))
                            }
                        }
                        // The symbol is the first character of the name, uppercased.
                        val symbol = name[0].toString().uppercase()
                        // Colors cycle by position in the list: with five colors, the eighth
                        // server (i = 7) gets colors[2].
                        val color = McpSettings.colors[i % McpSettings.colors.size]
                        servers.add(
                            McpServerItem(
                                name, symbol, name, mcpTools, emptyList(),
                                serverStatus, color, enabled
                            )
                        )
                    }
                }
            }
        }
        return servers
    }

    fun getBaseUrl() = "http://127.0.0.1:${McpSettings.port}"

}
