/*
 * Bundles a tool's name, description and parameters with a callback that takes a string and the
 * parameter list.
 */
package schema

class ToolDefinition(
    val name: String,
    val description: String,
    val parameters: ParameterList,
    val callback: (String, ParameterList) -> Unit
)
