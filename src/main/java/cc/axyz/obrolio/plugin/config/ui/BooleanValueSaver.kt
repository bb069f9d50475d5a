/*
 * Sends a boolean for an item's key through the shared RPC client, under pluginName, which must be
 * set first.
 */
package cc.axyz.obrolio.plugin.config.ui

import cc.axyz.obrolio.plugin.config.model.ConfigItem
import cc.axyz.obrolio.rpc.PluginRpcClient

/**
 * 保存布尔值到插件配置模块
 */
internal suspend fun ConfigItemViewCreator.saveBooleanValue(item: ConfigItem, isChecked: Boolean) {
    PluginRpcClient.sharedInstance.setPluginConfig(pluginName, item.key, isChecked)
}
