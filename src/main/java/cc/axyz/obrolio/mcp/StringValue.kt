/*
 * Wraps plain text as an McpValue; ToolResult names the same type.
 */
package cc.axyz.obrolio.mcp

data class StringValue(val value: String) : McpValue()

typealias ToolResult = StringValue
