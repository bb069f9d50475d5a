/*
 * Represents a remote tool described by a JSON Schema. At construction it turns the schema's
 * "properties" into a typed PropertySet with defaults and numeric bounds. The superclass first
 * gets an empty set, which is then replaced. execute blocks on remoteCallCoroutine and wraps the
 * returned text in a content/isError response. toSchema returns the stored schema untouched, not
 * one rebuilt from the parsed properties.
 */
package cc.axyz.obrolio.mcp

import android.util.Log
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

class JsonSchemaTool(
    name: String,
    description: String,
    val schema: JSONObject, // 原始 inputSchema，用于回传给服务器
) : McpTool(name, description, PropertySet()) {

    /**
     * Runs after the McpTool constructor, so inputProperties holds an empty PropertySet until this
     * block finishes.
     */
    init {
        // 将 JSON Schema 中的 properties 解析为 PropertySet
        val props = schema.optJSONObject("properties")
        val propertySet = if (props == null) {
            PropertySet()
        } else {
            val list = ArrayList<Property>()
            val keys = props.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // An entry that is not an object or has no "type" gets an empty type name and
                // falls back to STRING through the unknown-type path below.
                val json = props.optJSONObject(key) ?: JSONObject()
                val typeName = json.optString("type")
                val type = try {
                    // Uppercasing with a fixed English locale keeps "integer" mapping to INTEGER
                    // on devices whose locale changes how "i" is uppercased.
                    PropertyType.valueOf(typeName.uppercase(Locale.ENGLISH))
                } catch (e: IllegalArgumentException) {
                    Log.w("McpModels", "fromJsonSchema: Unknown type: $typeName, defaulting to STRING")
                    PropertyType.STRING
                }
                val defaultValue = json.opt("default")
                var minValue: Double? = null
                var maxValue: Double? = null
                if (type == PropertyType.INTEGER) {
                    // INTEGER bounds go through optInt, so a fractional bound such as 1.5 becomes
                    // 1.0.
                    minValue = if (json.has("minimum")) json.optInt("minimum").toDouble() else null
                    maxValue = if (json.has("maximum")) json.optInt("maximum").toDouble() else null
                }
                if (type == PropertyType.NUMBER) {
                    if (json.has("minimum")) {
                        minValue = json.optDouble("minimum")
                    }
                    if (json.has("maximum")) {
                        maxValue = json.optDouble("maximum")
                    }
                }
                // Property checks the default against the type and bounds, and throws
                // IllegalArgumentException on a mismatch, which aborts building this tool.
                list.add(Property(key, type, defaultValue, minValue, maxValue))
            }
            PropertySet(list)
        }
        inputProperties = propertySet
    }

    override fun execute(arguments: PropertySet): String {
        // runBlocking holds the calling thread until the remote call returns. The pair's first
        // value is success and the second is the text, which becomes the exception message on
        // failure.
        val result = runBlocking { remoteCallCoroutine(this@JsonSchemaTool, arguments) }
        if (!result.first) {
            throw Exception(result.second)
        }
        // Success produces {"content":[{"type":"text","text":"<result>"}],"isError":false}.
        val response = JSONObject()
        val content = JSONArray()
        val item = JSONObject()
        item.put("type", "text")
        item.put("text", result.second)
        content.put(item)
        response.put("content", content)
        response.put("isError", false)
        return response.toString()
    }


    override fun toSchema(): JSONObject {
        val obj = JSONObject()
        obj.put("name", name)
        obj.put("description", description)
        obj.put("inputSchema", schema)
        return obj
    }

}
