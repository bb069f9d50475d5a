package cc.axyz.obrolio.security

/**
 * Base URLs of the key, config, help, plugin and resource server: the primary first, then the
 * backup. Both are settings (see DeviceConfig.vendorUrl and vendorBackupUrl).
 */
object ServerUrls {
    val urls: List<String>
        get() = listOf(DeviceConfig.vendorUrl, DeviceConfig.vendorBackupUrl)
}
