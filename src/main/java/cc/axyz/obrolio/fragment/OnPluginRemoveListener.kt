/*
 * Shows a long toast with the plugin's id, name and description when a plugin removal is requested
 * from the store.
 */
package cc.axyz.obrolio.fragment

import android.widget.Toast
import cc.axyz.obrolio.adapter.model.Plugin
import cc.axyz.obrolio.adapter.model.PluginTypeHelper

class OnPluginRemoveListener(
    private val fragment: PluginStoreFragment
) : (Plugin) -> Unit {
    override fun invoke(plugin: Plugin) {
        val id = plugin.id
        val name = plugin.name
        val desc = plugin.description
        Toast.makeText(
            fragment.context,
            "id: $id, name: $name, desc: $desc",
            Toast.LENGTH_LONG
        ).show()

        PluginTypeHelper.isLive2D(plugin.type)
    }
}
