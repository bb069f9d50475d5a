/*
 * Stores the position of the selected radio button in its group as an int under the item's key.
 */
package cc.axyz.obrolio.plugin.config.ui

import android.view.View
import android.widget.RadioGroup

import cc.axyz.obrolio.plugin.config.model.ConfigItem
import cc.axyz.obrolio.rpc.PluginRpcClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RadioSelectionListener(
    private val host: ConfigItemViewCreator,
    private val item: ConfigItem
) : RadioGroup.OnCheckedChangeListener {

    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        CoroutineScope(Dispatchers.IO).launch {
            val checkedView = group.findViewById<View>(checkedId)
            // The saved value is the child index, not the view id, so picking the third child
            // sends 2. When no child matches checkedId, for example an id of -1, indexOfChild gets
            // null and -1 is sent.
            val index = group.indexOfChild(checkedView)
            PluginRpcClient.sharedInstance.setPluginConfig(host.pluginName, item.key, index)
        }
    }
}
