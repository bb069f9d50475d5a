/*
 * Callback passed to PluginRegistry.forEachPlugin that adds remote plugins to the store list. A
 * RemotePlugin with extraInfo whose pluginId is not yet mapped is parsed into a Plugin, marked
 * installed with no update and appended.
 */
package cc.axyz.obrolio.fragment

import cc.axyz.obrolio.adapter.model.Plugin
import cc.axyz.obrolio.iot.core.IotPlugin
import cc.axyz.obrolio.iot.devices.RemotePlugin
import com.google.gson.Gson

class ThingAddedListener(private val pluginStoreFragment: PluginStoreFragment) : (String, IotPlugin) -> Unit {
    override fun invoke(key: String, thing: IotPlugin) {
        if (thing is RemotePlugin) {
            val jsonData = thing.extraInfo ?: return
            // 检查插件是否已存在于列表中
            if (pluginStoreFragment.pluginsByName[thing.pluginId] == null) {

                val pluginData = Gson().fromJson(
                    jsonData.toString(),
                    Plugin::class.java
                )
                pluginData.isInstalled = true
                pluginData.isUpdate = false
                pluginStoreFragment.safePlugins.add(pluginData)
                // The index is size - 1 because the plugin was just appended.
                pluginStoreFragment.pluginsByName[thing.pluginId] = Pair(pluginStoreFragment.safePlugins.size - 1, true)
                pluginStoreFragment.adapter.notifyItemInserted(pluginStoreFragment.safePlugins.size - 1)
            }
        }
    }
}
