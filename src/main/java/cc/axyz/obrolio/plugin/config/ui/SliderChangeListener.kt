/*
 * Shows the slider's current value in the title text next to it and sends every value to the
 * plugin config under the item's key.
 */
package cc.axyz.obrolio.plugin.config.ui

import android.widget.LinearLayout

import cc.axyz.obrolio.plugin.config.model.ConfigItem
import cc.axyz.obrolio.rpc.PluginRpcClient

import com.google.android.material.slider.Slider
import com.google.android.material.textview.MaterialTextView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SliderChangeListener(
    private val slider: Slider,
    private val item: ConfigItem,
    private val host: ConfigItemViewCreator
) : Slider.OnChangeListener {

    /**
     * Holds the most recently launched send so the next one can wait for it.
     */
    private var lastSend: Job? = null

    override fun onValueChange(slider: Slider, value: Float, fromUser: Boolean) {
        // Expects the slider to sit in a LinearLayout whose first child is the title text; any
        // other layout makes these casts throw ClassCastException.
        val parent = this.slider.parent as LinearLayout
        val titleText = parent.getChildAt(0) as MaterialTextView
        // For example, a title of "Volume" at 0.5 reads "Volume (0.5)".
        titleText.text = "${item.title} ($value)"

        // Every change launches its own send, so one drag sends many values, each after the previous one.
        val previous = lastSend
        lastSend = CoroutineScope(Dispatchers.IO).launch {
            previous?.join()
            PluginRpcClient.sharedInstance.setPluginConfig(host.pluginName, item.key, value)
        }
    }
}
