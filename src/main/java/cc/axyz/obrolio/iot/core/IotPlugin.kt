/*
 * Base for things the assistant can query and control: each carries descriptive texts, a list of
 * readable settings and a list of callable methods. On construction it registers an enabled
 * setting and restores the enabled flag from shared preferences. Incoming JSON commands go through
 * dispatch, which finds the named method, checks and converts its parameters into a ParameterList
 * and hands them to that method's callback. Subclasses decide how switching on or off takes effect
 * through applyEnabled.
 */
package cc.axyz.obrolio.iot.core

import androidx.preference.PreferenceManager
import cc.obrolio.ObroLioApplication
import org.json.JSONObject
import schema.IotProperty
import schema.ParameterList
import schema.ParameterType
import schema.ToolDefinition
import schema.ToolParameter

// Plugins are also called things, after the IoT protocol they take part in.
typealias Thing = IotPlugin

abstract class IotPlugin {
    open var title: String = "插件"
    open var summary: String = "插件"
    open var name: String = "Plugins"
    open var description: String = "插件"

    open val hidden: Boolean = false

    open var pluginId: String = ""

    // The app's own things run in the app; a plugin's is loaded once its process has connected.
    open val loaded: Boolean get() = true

    open val settings = mutableListOf<IotProperty>()
    open val methods = mutableListOf<ToolDefinition>()

    open var enabled: Boolean = false

    abstract suspend fun applyEnabled(enabled: Boolean): Any?

    init {
        // The getter is a lambda, so each read reports the current flag rather than its value at
        // construction.
        settings.add(IotProperty("enabled", "功能是否启用,如果为false,则提示该功能未启用并且不要执行任何操作", ParameterType.BOOLEAN, { enabled }))
        // Without an application instance the saved value is skipped and enabled keeps its default
        // of false.
        val context = ObroLioApplication.instance.get()
        if (context != null) {
            // Only Speaker and MediaController default to on; for example name Speaker reads key
            // thing.Speaker.enabled with default true, while any other name defaults to false.
            val baseline = name == "Speaker" || name == "MediaController"
            val saved = PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean("thing.$name.enabled", baseline)
            enabled = saved
        }
    }

    fun dispatch(command: JSONObject) {
        val methodName = command.getString("method")
        val parameters = command.getJSONObject("parameters")

        val methodInfo = methods.find { it.name == methodName }
            ?: throw IllegalArgumentException("Method $methodName not found")

        val methodParams = ParameterList().apply {
            for (param in methodInfo.parameters) {
                // Absent optional parameters are still added, just without a value.
                if (!parameters.has(param.name) && param.required) {
                    throw IllegalArgumentException("Missing required parameter: ${param.name}")
                }
                val methodParam = ToolParameter(
                    param.name,
                    param.description,
                    param.type,
                    param.required
                )
                if (parameters.has(param.name)) when (param.type) {
                    ParameterType.BOOLEAN -> methodParam.booleanValue = parameters.getBoolean(param.name)
                    ParameterType.NUMBER -> methodParam.numberValue = parameters.getDouble(param.name)
                    ParameterType.STRING -> methodParam.stringValue = parameters.getString(param.name)
                    else -> {}
                }
                add(methodParam)
            }
        }
        methodInfo.callback(methodInfo.name, methodParams)
    }
}
