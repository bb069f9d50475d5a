package cc.axyz.obrolio.ui.model

import cc.axyz.obrolio.security.DeviceConfig

/**
 * The server the MCP market is loaded from: as a string, the base URL of the resource server
 * (setting vendor_server_address).
 */
object ServerConfig {
    override fun toString(): String = DeviceConfig.vendorUrl
}
