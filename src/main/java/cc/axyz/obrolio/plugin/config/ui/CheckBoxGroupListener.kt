/*
 * Saves which checkboxes in a group are ticked to the plugin config whenever any of them changes.
 * Each change rescans every checkbox child of the layout and sends the checked positions as an int
 * array under the item's key.
 */
package cc.axyz.obrolio.plugin.config.ui

import android.widget.LinearLayout

import androidx.core.view.children

import cc.axyz.obrolio.plugin.config.model.ConfigItem
import cc.axyz.obrolio.rpc.PluginRpcClient

import com.google.android.material.checkbox.MaterialCheckBox

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CheckBoxGroupListener(
    private val host: ConfigItemViewCreator,
    private val item: ConfigItem,
    private val layout: LinearLayout
) : MaterialCheckBox.OnCheckedStateChangedListener {

    override fun onCheckedStateChangedListener(checkBox: MaterialCheckBox, state: Int) {
        // Positions count only MaterialCheckBox children, so other views in the layout do not
        // shift them. For example, with boxes A, B and C where A and C are ticked, the result is
        // [0, 2].
        val checkedIndices = layout.children
            .filterIsInstance<MaterialCheckBox>()
            .mapIndexedNotNull { index, cb -> if (cb.isChecked) index else null }
            .toList()

        // The full set is sent on every change, not just the box that fired, so the stored value
        // covers all boxes.
        CoroutineScope(Dispatchers.IO).launch {
            PluginRpcClient.sharedInstance.setPluginConfig(host.pluginName, item.key, checkedIndices.toIntArray())
        }
    }
}
