/*
 * Empty abstract base type; TrueBooleanValue extends it as a common supertype.
 */
package cc.axyz.obrolio.mcp;

public abstract class McpValue {
}
