/*
 * Exposes static handlers that take JSON text or plain arguments and return JSON text or simple
 * values. They forward each call to UI helpers, RpcUtils, the agent stores, the w_2 companion API
 * or Android broadcast APIs. The nested data classes describe the request, response and error
 * shapes. The companion object holds the handlers and shares mutable state through RpcUtils
 * (lastRequest, pendingContents), AgentState and the single w_2 companion instance, so what one
 * handler writes, another reads. Handlers that need a Context take it from
 * ObroLioApplication.instance and return early or report failure when it is null.
 */
package cc.axyz.obrolio.rpc.model

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.support.v4.media.m
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import cc.obrolio.MainActivityUiHelper
import cc.obrolio.ObroLioApplication
import cc.axyz.obrolio.rpc.RpcUtils
import cc.axyz.obrolio.security.DeviceConfig
import cc.axyz.obrolio.tools.mcp.AgentState
import cc.axyz.obrolio.tools.mcp.AgentStore
import cc.axyz.obrolio.tools.mcp.McpAgentRegistry
import com.google.common.util.concurrent.w_2
import com.google.gson.Gson
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Serves only as a namespace: all behaviour is in the nested types and the companion object, so
 * callers never create an instance.
 */
class Message {
    /** RPC 请求数据类 */
    data class RpcRequest(
        val jsonrpc: String,
        val method: String,
        val params: Map<String, Any>?,
        val id: String?
    )

    /** RPC 响应数据类 */
    data class RpcResponse(
        val jsonrpc: String,
        val result: Any?,
        val error: RpcError?,
        val id: String?
    )

    /**
     * data defaults to null, so an error can be built from just a code and a message.
     */
    data class RpcError(val code: Int, val message: String, val data: Any? = null)

    /**
     * Every handler runs on the caller's thread, except getCurrentLocation, which moves its work
     * onto the main dispatcher. The currentAgentName setter drops the value when no application
     * instance exists.
     */
    companion object {
        // 当前的智能体名称 (stored as DeviceConfig.currentAgent, which the chat reads and the settings keep)
        var currentAgentName: String
            get() = DeviceConfig.currentAgent
            set(value) { ObroLioApplication.instance.get()?.let { DeviceConfig.setCurrentAgent(it, value) } }

        /**
         * 发送文本
         *
         * @param content 文本内容
         * @param isShow 是否显示
         */
        fun sendMessage(content: String, isShow: Boolean) {
            RpcUtils.sendMessage(content, isShow)
        }

        /**
         * 设置消息加载状态
         *
         * @param content 加载消息内容
         * @param process 处理状态标记
         */
        @JvmOverloads
        fun setMessageLoading(content: String, process: Boolean = false) {
            // @JvmOverloads gives Java callers a one-argument overload that passes process as
            // false.
            MainActivityUiHelper.showStatus(content, process)
        }

        /**
         * 添加机器人消息
         *
         * @param content 消息内容
         */
        fun addMessageRobot(content: String) {
            MainActivityUiHelper.appendMessage(content)
        }

        /**
         * 添加用户消息
         *
         * @param content 用户消息内容
         */
        fun addMessageUser(content: String) {
            // User messages go to showRemoteMessage while robot messages go to appendMessage, so
            // the two kinds take different UI paths.
            MainActivityUiHelper.showRemoteMessage(content)
        }

        /** 执行命令 */
        fun runCommand(cmd: String): String {
            // Expects input such as {"cmd":["ls","-l"]}; a missing or non-array cmd yields null
            // here, but text that is not a JSON object makes the constructor throw out of this
            // method.
            val cmdArray = JSONObject(cmd).optJSONArray("cmd")
            var result: String? = null
            if (cmdArray != null) {
                val cmdList = mutableListOf<String>()
                // Array order is kept, so the array handed to runCmd matches the JSON order.
                for (i in 0 until cmdArray.length()) {
                    cmdList.add(cmdArray.getString(i))
                }
                // With no application instance, result stays null and the reply reports failure.
                val application = ObroLioApplication.instance.get()
                if (application != null) {
                    result = application.runCmd(cmdList.toTypedArray())
                }
            }
            // A null result gives {"success":false,"error":...}; any non-null result, even an
            // empty string, gives success true plus result.
            return JSONObject().apply {
                put("success", result != null)
                if (result != null) put("result", result) else put("error", "运行失败")
            }.toString()
        }

        /** 检查消息是否忽略 */
        fun isIgnoreMessage(content: String): Boolean {
            // apply runs after contains has produced its value and returns that value, so a
            // pending text is reported as ignored once and removed; the same text then returns
            // false unless it is added again.
            return RpcUtils.pendingContents.contains(content).apply { RpcUtils.pendingContents.remove(content) }
        }

        /**
         * 启动Termux API
         *
         * @return 是否成功
         */
        fun startTermuxApi(): Boolean {
            // Returns whatever start() reports on the shared companion instance, the same one that
            // stopTermuxApi and isTermuxApiRunning read.
            return w_2.companionApi().start()
        }

        /** 停止Termux API */
        fun stopTermuxApi() {
            val api = w_2.companionApi()
            // Unbinding is attempted only while isBound is set; if contextRef has been cleared,
            // the unbind is skipped but isBound is still reset to false.
            if (api.isBound) {
                api.contextRef.get()?.unbindService(api.connection)
                api.isBound = false
            }
        }

        /**
         * 判断Termux API是否已启动
         *
         * @return 是否正在运行
         */
        fun isTermuxApiRunning(): Boolean {
            // Reports only the isBound flag, so it reads false after stopTermuxApi even when the
            // unbind itself was skipped.
            return w_2.companionApi().isBound
        }

        /** 启动Termux API Activity */
        fun startTermuxApiActivity() {
            RpcUtils.startTermuxApiActivity()
        }

        /** 打开手电筒 */
        fun openFlashLight() {
            // 启动手电筒
            val context = ObroLioApplication.instance.get() ?: return
            // Returns without effect when the application instance is null; closeFlashLight
            // follows the same path with false.
            m(context).i(true)
        }

        /** 关闭手电筒 */
        fun closeFlashLight() {
            // 关闭手电筒
            val context = ObroLioApplication.instance.get() ?: return
            m(context).i(false)
        }
        /** 获取所有mcp智能体 */
        fun getAgents(): String {
            // Gson serialises the agents value by reflection, so the JSON shape follows the fields
            // of the stored type.
            val json = Gson()
            val agents = AgentStore.agents
            return json.toJson(agents)
        }
        /**
         * 获取所有工具
         */
        fun getTools(): String {
            val json = Gson()
            // Returns every server entry rather than a per-agent subset; getCurrentAgent reads the
            // same property when McpAgentRegistry.servers is empty.
            val tools = AgentStore.servers
            return json.toJson(tools)
        }


        /**
         * 获取当前智能体
         */
        fun getCurrentAgent(): String {
            // The local copy reads DeviceConfig.currentAgent once through the property, so every
            // tool lookup below uses one name.
            val currentAgentName = currentAgentName
            val agentData =
                AgentStore.findAgent(currentAgentName) ?: return "{}"
            val result = JSONObject()
            val tools = JSONArray()
            agentData.tools.forEach { tool ->
                val servers = McpAgentRegistry.servers
                if (servers.isEmpty()) {
                    // 服务器列表为空时先加载
                    AgentStore.servers
                }
                // Tools with no server entry are skipped, so the tools array can be shorter than
                // agentData.tools.
                val toolJson = servers[tool]
                if (toolJson != null) {
                    val json = Gson()
                    // Each entry goes through Gson and back into org.json, so it nests as an
                    // object instead of an escaped string.
                    tools.put(JSONObject(json.toJson(toolJson)))
                }
            }
            val json = Gson()
            // The reply has the shape {"agent":{...},"tools":[...]}.
            result.put("agent", JSONObject(json.toJson(agentData)))
            result.put("tools", tools)
            return result.toString()
        }

        /**
         * 设置智能体运行状态
         */
        fun setState(stateJson: String): String {
            // Text that is not a JSON object throws JSONException to the caller instead of
            // producing a reply.
            val response = JSONObject(stateJson)

            // plugin defaults to an empty string, so a start message without a plugin stores "" in
            // lastRequest and shows an empty loading text.
            val p = response.optString("plugin", "")
            // A missing agent key gives "", which matches no branch, so nothing changes apart from
            // the success reply.
            val state = response.optString("agent")
            val error = response.optString("error")
            when (state) {
                "start" -> {
                    // The start and ready states record the plugin in lastRequest, while end and
                    // error clear it.
                    RpcUtils.lastRequest = p
                    setMessageLoading(p)
                }

                "end" -> {
                    RpcUtils.lastRequest = ""
                    MainActivityUiHelper.showStatus(null, false)
                }

                "ready" -> {
                    // 准备就绪，设置状态
                    AgentState.ready = true
                    // The callback runs after ready is set, so a callback that checks
                    // AgentState.ready sees true.
                    AgentState.callback?.invoke("", true, "ok")
                    RpcUtils.lastRequest = p
                }

                "error" -> {
                    RpcUtils.lastRequest = ""
                    MainActivityUiHelper.showStatus(null, false)
                    // The error text comes from the error key and is empty when that key is
                    // absent.
                    addMessageRobot("Agent 运行出错: $error")
                }
            }
            // success is true for every state value, including unrecognised ones.
            return JSONObject().put("success", true).toString()
        }

        /**
         * 获取当前设备地理位置
         */
        fun getCurrentLocation(provider: String, id: String): String {
            // Blocks the calling thread until fetchLocation, run on the main dispatcher, returns
            // its string.
            return runBlocking { withContext(Dispatchers.Main) { RpcUtils.fetchLocation(provider, id) } }
        }

        /**
         * 发送其他应用广播
         */
        fun sendBroadcast(data: String): String {
            val context = ObroLioApplication.instance.get() ?: return """{"success":false,"message":"no context"}"""
            val resultJson = JSONObject()
            // Stays null until the Intent is fully built, so error replies carry attemptedIntent
            // only for failures that happen while sending.
            var attemptedIntentDescription: String? = null

            try {
                val requestJson = JSONObject(data)

                // 1. --- 解析 Action (必需) ---
                val action = requestJson.optString("action")
                // optString returns "" for a missing key, so this check covers both a missing and
                // an empty action.
                if (action.isNullOrEmpty()) {
                    resultJson.put("success", false)
                    resultJson.put("message", "Action is required in JSON input.")
                    resultJson.put("errorType", "IllegalArgumentException")
                    return resultJson.toString()
                }
                val intent = Intent(action) // 在此添加 Action

                // 2. --- 解析 Data URI 和 MIME Type ---
                val dataUri = requestJson.optString("dataUri", null)
                val type = requestJson.optString("type", null)
                if (dataUri != null) {
                    try {
                        val uri = Uri.parse(dataUri)
                        if (type != null) {
                            // setDataAndType is needed because Intent.setData clears the type and
                            // setType clears the data.
                            intent.setDataAndType(uri, type)
                        } else {
                            intent.data = uri
                        }
                    } catch (e: Exception) {
                        resultJson.put("success", false)
                        resultJson.put(
                            "message",
                            "Invalid dataUri: $dataUri - ${e.message}"
                        )
                        resultJson.put("errorType", "IllegalArgumentException")
                        return resultJson.toString()
                    }
                } else if (type != null) {
                    intent.type = type // 只设置类型，没有URI
                }

                // 3. --- 解析 Extras ---
                if (requestJson.has("extras")) {
                    // A non-object extras value throws JSONException and ends up in the JSON error
                    // reply.
                    val extrasJson = requestJson.getJSONObject("extras")
                    intent.putExtras(RpcUtils.jsonToBundle(extrasJson))
                }

                // 4. --- 解析 Categories ---
                if (requestJson.has("categories")) {
                    val categoriesArray = requestJson.getJSONArray("categories")
                    for (i in 0 until categoriesArray.length()) {
                        val category = categoriesArray.optString(i)
                        // Empty entries are skipped rather than added as blank categories.
                        if (!category.isNullOrEmpty()) intent.addCategory(category)
                    }
                }

                // --- 5. 解析 Component (显式 Intent) ---
                if (requestJson.has("component")) {
                    val componentJson = requestJson.getJSONObject("component")
                    // 使用 optString 以便能安全地检测到 null
                    val pkg = componentJson.optString("packageName", null)
                    val cls = componentJson.optString("className", null)

                    // 确保 pkg 和 cls 都存在且不为空
                    if (!pkg.isNullOrEmpty() && !cls.isNullOrEmpty()) {
                        intent.component = ComponentName(pkg, cls)
                    } else {
                        // 如果 'component' JSON 对象存在，但包名或类名缺失/为空，则视为错误
                        resultJson.put("success", false)
                        resultJson.put("message", "Component requires both packageName and className.")
                        resultJson.put("errorType", "IllegalArgumentException")
                        return resultJson.toString()
                    }
                }

                // 6. --- 解析 Flags ---
                if (requestJson.has("flags")) {
                    val flagsArray = requestJson.getJSONArray("flags")
                    for (i in 0 until flagsArray.length()) {
                        val flagValue = flagsArray.get(i)
                        // Only elements that org.json holds as Int are applied: [32] adds flag 32,
                        // while a decimal or string element is skipped without error.
                        if (flagValue is Int) intent.addFlags(flagValue)
                        // 忽略无法识别的或非整数的标志
                    }
                }

                // 7. --- 解析 Target Package (辅助 Intent) ---
                val targetPackage = requestJson.optString("targetPackage", null)
                // An empty targetPackage is treated the same as an absent one.
                if (targetPackage!=null && targetPackage.isNotEmpty()) {
                    intent.setPackage(targetPackage)
                }

                // 记录最终构建的 Intent (在发送前，且无异常时记录)
                attemptedIntentDescription = RpcUtils.describeIntent(intent)

                // 8. --- 解析 Broadcast Type ---
                val broadcastType = requestJson.optString("broadcastType", "normal").lowercase(Locale.ROOT)
                val receiverPermission =
                    requestJson.optString("receiverPermission", null) // For ordered

                // 9. --- 发送广播 ---
                when (broadcastType) {
                    "normal" -> {
                        context.sendBroadcast(intent)
                        resultJson.put("success", true)
                        resultJson.put("message","Normal broadcast '$action' sent successfully.")
                    }

                    "local" -> {
                        // Local broadcasts reach only receivers registered with
                        // LocalBroadcastManager inside this process.
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                        resultJson.put("success", true)
                        resultJson.put("message", "Local broadcast '$action' sent successfully.")
                    }

                    "ordered" -> {
                        // A null permission means receivers need no permission to get this
                        // broadcast.
                        context.sendOrderedBroadcast(intent, receiverPermission) // 上下文可选的Handler未使用
                        resultJson.put("success", true)
                        resultJson.put("message","Ordered broadcast '$action' sent successfully (Permission: ${receiverPermission ?: "none"}).")
                    }

                    else -> {
                        resultJson.put("success", false)
                        resultJson.put("message", "Unknown broadcastType: $broadcastType. Use 'normal', 'ordered', or 'local'.")
                        resultJson.put("errorType", "IllegalArgumentException")
                        // An unknown type returns before sending, and the reply leaves out the
                        // description that was already built.
                        return resultJson.toString() // 在发送意图前提前返回
                    }
                }
                // 在成功发送后添加描述
                if (attemptedIntentDescription != null) {
                    // Success replies carry the description as sentIntentDescription, while
                    // failure replies use attemptedIntent.
                    resultJson.put("sentIntentDescription", attemptedIntentDescription)
                }
                return resultJson.toString()
            } catch (e: JSONException) {
                resultJson.put("success", false)
                resultJson.put("message","JSON parsing error: ${e.message}")
                resultJson.put("errorType", "JSONException")
                return resultJson.toString()
            } catch (e: SecurityException) {
                resultJson.put("success", false)
                resultJson.put("message", "SecurityException: ${e.message}. Check permissions.")
                resultJson.put("errorType", "SecurityException")
                // 如果意图已构建，则包含该意图
                if (attemptedIntentDescription != null) {
                    resultJson.put("attemptedIntent", attemptedIntentDescription)
                }
                return resultJson.toString()
            } catch (e: Exception) {
                resultJson.put("success", false)
                resultJson.put("message", "An unexpected error occurred: ${e.message}")
                resultJson.put("errorType", e.javaClass.simpleName)
                // 如果意图已构建，则包含该意图
                if (attemptedIntentDescription != null) {
                    resultJson.put("attemptedIntent", attemptedIntentDescription)
                }
                return resultJson.toString()
            }
        }
        /**
         * 启动termux服务
         */
        fun startTermuxService(): String {
            val api = w_2.companionApi()
            val request = JSONObject()
            request.put("action", "start")
            request.put("port", 0)
            request.put("host", "127.0.0.1")
            // 等待结果
            val result = api.service?.request(request.toString())
            val response = result?.let { JSONObject(it) }
            // 解析并处理结果
            val parsed = api.run {
                // Writes port onto the shared companion instance, and a failed request stores 0
                // there.
                port = response?.optInt("port", 0) ?: 0
                (response?.optBoolean("success", false) ?: false) to response?.optString("error")
            }

            return JSONObject().apply {
                // 状态
                put("success", parsed.first)
                // 错误信息
                if (!parsed.second.isNullOrBlank()) put("error", parsed.second)
                // 端口
                else put("port", w_2.companionApi().port)
            }.toString()
        }

        /**
         * Sends only the stop action and reports its success flag; port and isBound are left
         * unchanged.
         */
        fun stopTermuxService(): String {
            // 发送停止服务通知
            val request = JSONObject()
            request.put("action", "stop")

            // A null service or reply gives success false.
            val result = w_2.companionApi().service?.request(request.toString())
            val response = result?.let { JSONObject(it) }

            return JSONObject().apply {
                // 状态
                put("success", response?.optBoolean("success", false) ?: false)
            }.toString()
        }
    }
}
