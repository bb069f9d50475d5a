package cc.axyz.obrolio.tools

/**
 * Holds the one PluginResourceSync that downloads and installs store plugins.
 */
object AuthTokenItem {
    @JvmField
    val pluginManager = PluginResourceSync()
}
