package cc.axyz.obrolio.ui.model

/**
 * State of an MCP hub server as shown in its row.
 */
enum class ServerStatus {
    ONLINE,
    OFFLINE,
    STARTING,
    DISABLED
}
