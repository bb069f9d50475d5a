package unnamed

/**
 * The type byte that starts every frame on the plugin socket; PluginRpcClient.buildFrame writes 1 for JSON text.
 */
enum class MessageType(val value: Byte) {
    BINARY(0),
    TEXT(1),
}
