/*
 * For any plugin that is not Live2D, launches PluginSettingsLauncher on the store fragment's
 * lifecycleScope and prints any exception. Live2D plugins return immediately and nothing happens.
 */
package cc.axyz.obrolio.fragment

import androidx.lifecycle.lifecycleScope
import cc.axyz.obrolio.adapter.model.Plugin
import cc.axyz.obrolio.adapter.model.PluginTypeHelper
import kotlinx.coroutines.launch

class OnPluginUpdateListener(
    private val fragment: PluginStoreFragment
) : (Plugin) -> Unit {
    override fun invoke(plugin: Plugin) {
        if (PluginTypeHelper.isLive2D(plugin.type)) return
        
        fragment.lifecycleScope.launch {
            try {
                PluginSettingsLauncher(plugin, fragment).launch()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
