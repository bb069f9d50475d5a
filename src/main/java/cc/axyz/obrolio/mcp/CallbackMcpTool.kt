/*
 * Wraps a Kotlin callback as an MCP tool. execute runs the callback on the arguments and returns a
 * JSON string holding one text content item with isError set to false. toSchema builds the tool's
 * name, description and an object input schema from the property set, giving each property's JSON
 * type and, where set, its default and bounds. Properties without a default are listed as
 * required.
 */
package cc.axyz.obrolio.mcp

import org.json.JSONArray
import org.json.JSONObject

class CallbackMcpTool(
    name: String,
    description: String,
    inputProperties: PropertySet,
    val callback: (PropertySet) -> McpValue
) : McpTool(name, description, inputProperties) {

    override fun execute(arguments: PropertySet): String {
        val result = callback(arguments)
        val contentArr = JSONArray()
        val contentObj = JSONObject()
        contentObj.put("type", "text")
        // A StringValue gives its raw text, and a TrueBooleanValue gives "true". Every other value
        // falls back to its own toString.
        val resultStr = when (result) {
            is StringValue -> result.value
            is TrueBooleanValue -> true.toString()
            else -> result.toString()
        }
        contentObj.put("text", resultStr)
        contentArr.put(contentObj)
        val returnValue = JSONObject()
        returnValue.put("content", contentArr)
        // isError is always false here. If the callback throws, the exception leaves execute and
        // no error result is built.
        returnValue.put("isError", false)
        return returnValue.toString()
    }

    override fun toSchema(): JSONObject {
        val returnObj = JSONObject()
        returnObj.put("name", name)
        returnObj.put("description", description)
        val inputObj = JSONObject()
        inputObj.put("type", "object")
        val properties = JSONObject()
        for (i in inputProperties.properties) {
            val property = JSONObject()
            when (i.type) {
                ValueType.BOOLEAN -> {
                    property.put("type", "boolean")
                    if (i.hasDefault) {
                        // The default is read with the Kotlin type that matches the declared
                        // ValueType. A stored default of another type would fail here.
                        property.put("default", i.getValue<Boolean>())
                    }
                }
                ValueType.STRING -> {
                    property.put("type", "string")
                    if (i.hasDefault) {
                        property.put("default", i.getValue<String>())
                    }
                }
                ValueType.ARRAY -> {
                    property.put("type", "array")
                    if (i.hasDefault) {
                        property.put("default", i.getValue<List<*>>())
                    }
                }
                ValueType.INTEGER -> {
                    property.put("type", "integer")
                    if (i.hasDefault) {
                        property.put("default", i.getValue<Int>())
                    }
                    // minimum and maximum are written only when they are non-null, and they are
                    // converted to double first.
                    i.minValue?.let { property.put("minimum", it.toDouble()) }
                    i.maxValue?.let { property.put("maximum", it.toDouble()) }
                }
                ValueType.NUMBER -> {
                    property.put("type", "number")
                    if (i.hasDefault) {
                        property.put("default", i.getValue<Number>())
                    }
                    i.minValue?.let { property.put("minimum", it.toDouble()) }
                    i.maxValue?.let { property.put("maximum", it.toDouble()) }
                }
            }
            properties.put(i.name, property)
        }
        inputObj.put("properties", properties)

        // 没有默认值的参数为必填项
        val required = ArrayList<String>()
        // This is a second pass over the same properties, so the required names keep their
        // declaration order.
        for (i in inputProperties.properties) {
            if (!i.hasDefault) {
                required.add(i.name)
            }
        }

        // When every property has a default, the "required" key is left out entirely instead of
        // being written as an empty array.
        if (required.isNotEmpty()) {
            val requiredArr = JSONArray()
            for (i in required) {
                requiredArr.put(i)
            }
            inputObj.put("required", requiredArr)
        }

        returnObj.put("inputSchema", inputObj)
        return returnObj
    }
}
