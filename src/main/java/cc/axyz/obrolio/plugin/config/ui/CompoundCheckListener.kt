/*
 * Writes a single checkbox or switch state as a boolean under the item's key each time it is
 * toggled.
 */
package cc.axyz.obrolio.plugin.config.ui

import android.widget.CompoundButton

import cc.axyz.obrolio.plugin.config.model.ConfigItem
import cc.axyz.obrolio.rpc.PluginRpcClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CompoundCheckListener(
    private val host: ConfigItemViewCreator,
    private val item: ConfigItem
) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // The RPC call runs on an IO coroutine, so the checked-change callback returns without
        // waiting for it.
        CoroutineScope(Dispatchers.IO).launch {
            PluginRpcClient.sharedInstance.setPluginConfig(host.pluginName, item.key, isChecked)
        }
    }

}
