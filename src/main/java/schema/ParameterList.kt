/*
 * A list of tool parameters that can be looked up by name and turned into two JSON objects: one
 * describing each parameter, and one holding the current values keyed by name.
 */
package schema

import org.json.JSONObject
import java.util.ArrayList

class ParameterList : ArrayList<ToolParameter>() {
    operator fun get(name:String): ToolParameter {
        // This is a linear search, so with duplicate names the first one wins. A missing name
        // throws IllegalArgumentException.
        return this.find { it.name == name }?:throw IllegalArgumentException("Parameter $name not found")
    }

    fun toDescriptorJson(): org.json.JSONObject {
        val descriptor = org.json.JSONObject()
        this.forEach {
            val parameter = org.json.JSONObject()
            parameter.put("description", it.description)
            // The enum name is lowercased, so NUMBER becomes "number".
            parameter.put("type", it.type.name.lowercase())
            descriptor.put(it.name, parameter)
        }
        return descriptor
    }

    fun toJson(): org.json.JSONObject {
        val json = org.json.JSONObject()
        this.forEach {
            // Only the field that matches the parameter's type is written, so a field that was
            // never set gives its default, such as "" or 0.0.
            json.put(it.name, when(it.type) {
                ParameterType.STRING -> it.stringValue
                ParameterType.BOOLEAN -> it.booleanValue
                ParameterType.NUMBER -> it.numberValue
            })
        }
        return json
    }
}
