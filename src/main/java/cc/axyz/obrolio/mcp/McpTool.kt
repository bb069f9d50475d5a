/*
 * Base for named tools: execute runs with parsed properties; toSchema describes inputs.
 */
package cc.axyz.obrolio.mcp

import org.json.JSONObject

abstract class McpTool(val name: String, val description: String, var inputProperties: PropertySet) {

    abstract fun execute(properties: PropertySet): String
    abstract fun toSchema(): JSONObject
}
