/*
 * Predicate that accepts a tool only when its name matches exactly.
 */
package cc.axyz.obrolio.mcp

class NameMatcher (private val name: String): (McpTool) -> Boolean {
    override fun invoke(tool: McpTool) = (tool.name == name)
}
