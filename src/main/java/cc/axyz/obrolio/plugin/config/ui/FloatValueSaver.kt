/*
 * Sends a float, such as a slider value, for an item's key through the shared RPC client, under
 * pluginName.
 */
package cc.axyz.obrolio.plugin.config.ui

import cc.axyz.obrolio.plugin.config.model.ConfigItem
import cc.axyz.obrolio.rpc.PluginRpcClient

/**
 * 保存浮点数值（滑块等场景）
 */
internal suspend fun ConfigItemViewCreator.saveFloatValue(item: ConfigItem, value: Float) {
    PluginRpcClient.sharedInstance.setPluginConfig(pluginName, item.key, value)
}
