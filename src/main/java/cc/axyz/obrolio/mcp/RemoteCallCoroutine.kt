/*
 * Forwards a tool call to a remote plugin through the RPC client. Each argument becomes a {type,
 * value} object keyed by the argument's name. The client's (success, text) pair is returned
 * unchanged.
 */
package cc.axyz.obrolio.mcp

import cc.axyz.obrolio.rpc.PluginRpcClient
import com.google.common.util.concurrent.w_2
import org.json.JSONArray
import org.json.JSONObject

suspend fun remoteCallCoroutine(tool: JsonSchemaTool, arguments: PropertySet): Pair<Boolean, String> {
    val client: PluginRpcClient = w_2.pluginRpcClient()
    val toolName = tool.name
    // 每个参数以 {type, value} 的形式传给远端
    val args = JSONObject()
    for (property in arguments.properties) {
        val entry = JSONObject()
        when (property.type) {
            ValueType.BOOLEAN -> {
                entry.put("type", "boolean")
                // These casts throw a ClassCastException if the stored value does not match the
                // declared type.
                entry.put("value", property.getValue<Any?>() as Boolean)
            }
            ValueType.STRING -> {
                entry.put("type", "string")
                entry.put("value", property.getValue<Any?>())
            }
            ValueType.ARRAY -> {
                entry.put("type", "array")
                // An array value must be a Collection, and its elements are copied into a new
                // JSONArray.
                entry.put("value", JSONArray(property.getValue<Any?>() as Collection<*>))
            }
            ValueType.INTEGER -> {
                entry.put("type", "integer")
                // Any Number is accepted and truncated to Int, so 3.7 is sent as 3.
                entry.put("value", (property.getValue<Any?>() as Number).toInt())
            }
            ValueType.NUMBER -> {
                entry.put("type", "number")
                entry.put("value", property.getValue<Any?>())
            }
        }
        args.put(property.name, entry)
    }
    val callMcpTool = client.callMcpTool(toolName, args)
    return callMcpTool
}
