/*
 * Serves MCP tool requests over JSON-RPC 2.0. handleRequest checks each message, answers
 * initialize, returns tools/list in pages sized by a character budget, and checks tools/call
 * arguments against the tool's declared properties before starting the call on a background scope.
 * Replies go out through sendResult and sendError, which drop them while session is null. The
 * shared tools list is filled by addTool and registerTool, and setFeatureEnabled adds or removes
 * the tool groups in featureToggles and saves each choice as a boolean preference. Preference
 * access needs ObroLioApplication.instanceRef to hold a context, or the !! throws.
 */
package cc.axyz.obrolio.mcp

import android.util.Log
import androidx.preference.PreferenceManager
import cc.obrolio.VoiceController
import cc.obrolio.ObroLioApplication
import cc.axyz.obrolio.mcp.board.Board
import cc.axyz.obrolio.mcp.board.BoardRegistry
import cc.axyz.obrolio.mcp.board.InstalledAppsProvider
import com.google.common.util.concurrent.w_2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import app.util.RsaCipher

/**
 * Top-level accessor that returns the same singleton, so callers can reach it without naming the
 * object.
 */
val instance: McpServer get() = McpServer

object McpServer {
    val instance: McpServer get() = this
    /**
     * Order matters: tools/list pages by index in this list and uses the name of the first unsent
     * tool as its cursor.
     */
    val tools = ArrayList<McpTool>()
    /**
     * While this is null, every result and error reply is dropped with no log.
     */
    var session: RsaCipher? = null
    /**
     * SupervisorJob keeps one failing tool call from cancelling the other calls launched here.
     */
    val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    @Volatile
    var listedCount = 0
    /**
     * Each entry holds a preference key, display text, a boolean flag, the names of the tools it
     * controls and a registration object. setFeatureEnabled removes tools by those names when the
     * feature is turned off. Four entries pass true and two pass false.
     */
    val featureToggles = listOf(
        BuildInTool(
            "thing.Speaker.enabled",
            "🔊 音量控制",
            "调节设备音量大小",
            true,
            listOf("self.audio_speaker.set_volume"),
            SetSpeakerVolumeInit
        ),
        BuildInTool(
            "thing.ScreenBrightness.enabled",
            "🖥️ 亮度控制",
            "调节设备屏幕亮度",
            true,
            listOf("self.screen.set_brightness"),
            BrightnessToolRegistration
        ),
        BuildInTool(
            "thing.MediaController.enabled",
            "🎵 媒体控制",
            "控制媒体播放、暂停、上一曲、下一曲等",
            true,
            listOf("self.media.controller"),
            MediaControlToolRegistration
        ),
        BuildInTool(
            "thing.ThemeController.enabled",
            "🌛 主题控制",
            "设置App主题, 包括深色模式和浅色模式",
            true,
            listOf("self.screen.set_theme"),
            ThemeToolRegistration
        ),
        BuildInTool(
            "thing.AppLauncher.enabled",
            "📱 应用控制",
            "开启、关闭应用，获取安装应用列表",
            false,
            listOf("self.app.operate", "self.app.list", "self.app.list.permission"),
            AppToolsRegistration
        ),
        BuildInTool(
            "thing.ImageRecognition.enabled",
            "📷 图像识别",
            "打开前置/后置摄像头，识别图像内容",
            false,
            listOf("self.camera.take_photo", "self.camera.open"),
            CameraToolsRegistration
        )
    )

    /**
     * Throws ClassCastException if board is not an InstalledAppsProvider. Each app is a pair: the
     * second element is matched against appName, and the first element is handed to action. Every
     * outcome, including an exception from action, becomes a JSON result string rather than a
     * thrown error.
     */
    fun operateApp(board: Board, appName: String, action: (String) -> Unit): ToolResult {
        val apps = (board as InstalledAppsProvider).getUserApps()
        // A list this short means the installed apps could not be read
        if (apps.size < 3) {
            return ToolResult("{\"success\": false, \"message\": \"No Permission get installed apps,Please enable permission in the app\"}")
        }
        // Exact, case-sensitive equality, so "notes" does not match "Notes".
        val matches = apps.filter { it.second == appName }
        if (matches.isEmpty()) {
            return ToolResult("{\"success\": false, \"message\": \"App not found\"}")
        }
        if (matches.size > 1) {
            // Example: two apps both named "Notes" produce the lines "0: Notes" and "1: Notes".
            // Because every match has the same name, the lines differ only by index.
            val builder = StringBuilder()
            for (i in matches.indices) {
                builder.append("$i: ${matches[i].second}\n")
            }
            // JSONObject.quote escapes the newlines and quotes in the message so the hand-built
            // JSON stays valid.
            return ToolResult("{\"success\": false, \"message\": ${JSONObject.quote("Multiple apps found,Please specify the index of the app to launch\n$builder")}}")
        }
        return try {
            action(matches[0].first)
            ToolResult("{\"success\": true}")
        } catch (e: Exception) {
            // A null exception message becomes the text "null" inside the quoted string.
            ToolResult("{\"success\": false, \"message\": ${JSONObject.quote("${e.message}")}}")
        }
    }

    fun addTool(tool: McpTool) {
        // The first tool registered under a name wins. A later tool with the same name is only
        // logged, not added.
        if (tools.any(NameMatcher(tool.name))) {
            Log.w("McpServer", "Tool ${tool.name} already added.")
        } else {
            tools.add(tool)
        }
    }

    fun registerTool(
        name: String,
        description: String,
        properties: PropertySet,
        callback: (PropertySet) -> McpValue
    ) {
        // Goes through addTool, so the duplicate-name rule applies here too.
        addTool(CallbackMcpTool(name, description, properties, callback))
    }

    fun getBooleanPref(key: String, default: Boolean): Boolean {
        val context = ObroLioApplication.instanceRef.get()!!
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, default)
    }

    /**
     * Every failure uses code -32000, which falls in the JSON-RPC range set aside for
     * server-defined errors.
     */
    fun sendError(id: Int, message: String) {
        val response = JSONObject().apply {
            put("jsonrpc", "2.0")
            put("id", id)
            put("error", JSONObject().apply {
                put("code", -32000)
                put("message", message)
            })
        }
        session?.sendMessage(response)
    }

    fun sendResult(id: Int, result: JSONObject) {
        val response = JSONObject().apply {
            put("jsonrpc", "2.0")
            put("id", id)
            put("result", result)
        }
        session?.sendMessage(response)
    }

    /**
     * If enabledAction refuses, the method returns false and changes nothing. Otherwise it updates
     * the flag, then registers the feature's tools through initAction when enabling, or removes
     * each tool named in toolNames when disabling. Only after that does it persist the choice.
     */
    suspend fun setFeatureEnabled(feature: BuildInTool, enabled: Boolean): Boolean {
        val key = feature.key
        if (!feature.enabledAction(enabled)) {
            return false
        }

        feature.enabled = enabled
        if (enabled) {
            feature.initAction(BoardRegistry.INSTANCE)
        } else {
            for (toolName in feature.toolNames) {
                tools.removeAll(NameMatcher(toolName))
            }
        }
        VoiceController.instanceLazy
        // The voice connection is disconnected after every accepted toggle, whether the feature
        // was turned on or off.
        w_2.voiceController().disconnect()
        val context = ObroLioApplication.instanceRef.get()!!
        // commit() writes synchronously and its result is this method's result. A failed write
        // therefore returns false even though the tools list has already changed.
        return PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, enabled).commit()
    }

    /**
     * A message whose version is not "2.0" is ignored with no reply. A missing method gets an
     * error only when an id is present. An id of -1 is treated the same as no id.
     */
    fun handleRequest(json: JSONObject) {
        val jsonRpcVersion = json.optString("jsonrpc")
        if (jsonRpcVersion != "2.0") {
            Log.e("McpServer", "Invalid JSONRPC version: $jsonRpcVersion")
            return
        } else {
            val method = json.optString("method")
            if (method.isEmpty()) {
                Log.e("McpServer", "Missing method")
                val id = json.optInt("id", -1)
                if (id != -1) {
                    sendError(id, "Missing method")
                    return
                }
                return
            } else if (method.contains("notifications")) {
                return
            } else {
                val id = json.optInt("id", -1)
                if (id == -1 && !method.contains("notifications")) {
                    Log.e("McpServer", "Invalid or missing id for method: $method")
                    return
                } else {
                    val params = json.optJSONObject("params")
                    when (method) {
                        "initialize" -> {
                            // The vision capability is optional. Its url is applied only when it
                            // is present and BoardRegistry.defaults is non-null, and an empty
                            // token is passed as null.
                            params?.optJSONObject("capabilities")?.optJSONObject("vision")?.let { vision ->
                                val visionUrl = vision.optString("url", null)
                                val visionToken = vision.optString("token", null)
                                visionUrl?.let { url ->
                                    BoardRegistry.defaults?.let { board ->
                                        val token = visionToken?.takeIf { it.isNotEmpty() }
                                        board.helper.update(url, token)
                                    }
                                }
                            }
                            // The reply advertises only the tools capability, with an empty object
                            // and fixed server info.
                            val result = JSONObject().apply {
                                put("protocolVersion", "2024-11-05")
                                put("capabilities", JSONObject().put("tools", JSONObject()))
                                put("serverInfo", JSONObject().apply {
                                    put("name", "esp32-s3-touch-lcd-3.5")
                                    put("version", "1.0.0")
                                })
                            }
                            sendResult(id, result)
                        }
                        "tools/list" -> {
                            // The cursor is a tool name. If that tool was removed between pages,
                            // indexOfFirst finds nothing and the client gets an "Invalid cursor"
                            // error.
                            val cursor = params?.optString("cursor", "") ?: ""
                            val toolsList = JSONArray()
                            var currentIndex = if (cursor.isNotEmpty()) {
                                val index = tools.indexOfFirst(NameMatcher(cursor))
                                if (index == -1) {
                                    sendError(id, "Invalid cursor: $cursor")
                                    return
                                }
                                index
                            } else {
                                0
                            }
                            // The "tokens" are really characters: each tool costs the length of
                            // its serialized schema plus one, on top of a fixed allowance of 100.
                            val maxResponseTokens = 7500
                            var estimatedTokens = 100
                            var nextCursor: String? = null
                            // Example: schemas of 3000, 3000 and 2000 characters. The first two
                            // bring the total to 100+3001+3001=6102. Adding the third would give
                            // 8103, which is over 7500, so the third tool's name becomes
                            // nextCursor and the next request starts at it.
                            while (currentIndex < tools.size) {
                                val tool = tools[currentIndex]
                                val toolSchema = tool.toSchema()
                                val toolString = toolSchema.toString()
                                val toolEstimatedTokens = toolString.length + 1
                                if (estimatedTokens + toolEstimatedTokens <= maxResponseTokens) {
                                    toolsList.put(JSONObject(toolString))
                                    estimatedTokens += toolEstimatedTokens
                                    currentIndex++
                                } else {
                                    // A tool that does not fit at the start of a page could never
                                    // be listed, so the whole request fails. A tool that does not
                                    // fit later only ends the page.
                                    if (toolsList.length() == 0) {
                                        Log.e("McpServer", "tools/list: Tool ${tool.name} is too large to fit in any response.")
                                        sendError(id, "Tool ${tool.name} schema is too large for a single listing chunk.")
                                        return
                                    }
                                    nextCursor = tool.name
                                    break
                                }
                            }
                            listedCount += toolsList.length()
                            val result = JSONObject().apply {
                                put("tools", toolsList)
                                // nextCursor is left out of the last page, which tells the client
                                // that listing is complete.
                                nextCursor?.let { put("nextCursor", it) }
                            }
                            sendResult(id, result)
                        }
                        "tools/call" -> {
                            // Missing params, a missing name and an unknown tool are each answered
                            // with an error here, before any argument is read.
                            if (params == null) {
                                Log.e("McpServer", "tools/call: Missing params")
                                sendError(id, "Missing params")
                            } else {
                                val name = params.optString("name")
                                if (name.isEmpty()) {
                                    Log.e("McpServer", "tools/call: Missing name")
                                    sendError(id, "Missing name")
                                } else {
                                    val arguments = params.optJSONObject("arguments")
                                    val tool = tools.find(NameMatcher(name))
                                    if (tool == null) {
                                        Log.e("McpServer", "tools/call: Unknown tool: $name")
                                        sendError(id, "Unknown tool: $name")
                                    } else {
                                        // Arguments are checked in the order of the tool's
                                        // declared properties. Each one is copied into a fresh
                                        // PropertyBuilder that carries the declared name, type and
                                        // bounds, and the builders are collected into propertySet.
                                        // Arguments the tool does not declare are ignored.
                                        val propertySet = PropertySet()
                                        try {
                                            tool.inputProperties.properties.toList().forEach { property ->
                                                val value = arguments?.opt(property.name)
                                                val parsedProperty = PropertyBuilder(
                                                    property.name,
                                                    property.type,
                                                    minValue = property.minValue,
                                                    maxValue = property.maxValue
                                                )
                                                value.toString()
                                                val type = property.type
                                                val propertyName = property.name
                                                // An explicit JSON null counts as absent, so the
                                                // property's default applies, or the argument is
                                                // reported missing.
                                                if (value != null && value != JSONObject.NULL) {
                                                    when (type) {
                                                        PropertyType.BOOLEAN -> {
                                                            val boolValue = value as? Boolean
                                                                ?: throw IllegalArgumentException("Argument $propertyName expected boolean, got ${value.javaClass.simpleName}")
                                                            parsedProperty.acceptValue(boolValue)
                                                        }
                                                        PropertyType.INTEGER -> {
                                                            // The type check is strict: org.json yields Long for
                                                            // integers too big for Int and Double for values
                                                            // such as 5.0, and both are rejected here.
                                                            val intValue = value as? Int
                                                                ?: throw IllegalArgumentException("Argument $propertyName expected integer, got ${value.javaClass.simpleName}")
                                                            parsedProperty.acceptValue(intValue)
                                                        }
                                                        PropertyType.NUMBER -> {
                                                            val numberValue = value as? Number
                                                                ?: throw IllegalArgumentException("Argument $propertyName expected number, got ${value.javaClass.simpleName}")
                                                            parsedProperty.acceptValue(numberValue)
                                                        }
                                                        PropertyType.STRING -> {
                                                            val stringValue = value as? String
                                                                ?: throw IllegalArgumentException("Argument $propertyName expected string, got ${value.javaClass.simpleName}")
                                                            parsedProperty.acceptValue(stringValue)
                                                        }
                                                        PropertyType.ARRAY -> {
                                                            val jsonArray = value as? JSONArray
                                                                ?: throw IllegalArgumentException("Argument $propertyName expected object, got ${value.javaClass.simpleName}")
                                                            // Array elements are copied as org.json returned
                                                            // them, with no check on each element's type.
                                                            val list = ArrayList<Any>()
                                                            for (i in 0 until jsonArray.length()) {
                                                                list.add(jsonArray.get(i))
                                                            }
                                                            parsedProperty.acceptValue(list)
                                                        }
                                                    }
                                                } else if (property.hasDefault) {
                                                    // When no value is given, the property's own stored
                                                    // value, read with getValue(), is used as the
                                                    // default.
                                                    when (type) {
                                                        PropertyType.BOOLEAN -> parsedProperty.acceptValue(property.getValue())
                                                        PropertyType.INTEGER -> parsedProperty.acceptValue(property.getValue())
                                                        PropertyType.NUMBER -> parsedProperty.acceptValue(property.getValue())
                                                        PropertyType.STRING -> parsedProperty.acceptValue(property.getValue())
                                                        PropertyType.ARRAY -> parsedProperty.acceptValue(property.getValue())
                                                    }
                                                } else {
                                                    throw IllegalArgumentException("Missing required argument: $propertyName")
                                                }
                                                propertySet.addProperty(parsedProperty)
                                            }
                                        } catch (e: Exception) {
                                            Log.e("McpServer", "tools/call: Error parsing arguments for $name: ${e.message}", e)
                                            sendError(id, "Invalid arguments for tool $name: ${e.message}")
                                            return
                                        }
                                        // handleRequest returns before the tool runs. The request
                                        // id is passed along so the coroutine can send the reply
                                        // later.
                                        scope.launch { invokeToolCoroutine(tool, propertySet, id, name) }
                                    }
                                }
                            }
                        }
                        else -> {
                            // Unknown methods that carry an id get an error reply.
                            Log.e("McpServer", "Method not implemented: $method")
                            sendError(id, "Method not implemented: $method")
                        }
                    }
                }
            }
        }
    }
}
