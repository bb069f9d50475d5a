/*
 * Validates a text field against its config item and saves each edit to the plugin config.
 * Validation runs once when the watcher is built and again after every change, and it sets the
 * field's error only when the validator returns ValidationError. Because the field is held weakly,
 * validation is skipped once the field is gone, but saving still goes ahead.
 */
package cc.axyz.obrolio.plugin.config.ui

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

import cc.axyz.obrolio.plugin.config.model.ConfigItem
import cc.axyz.obrolio.rpc.PluginRpcClient

import java.lang.ref.WeakReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import validation.ConfigItemValidator
import validation.ValidationError

class ConfigTextWatcher(
    private val host: ConfigItemViewCreator,
    private val item: ConfigItem,
    private val editText: WeakReference<EditText>
) : TextWatcher {

    // Validate the text already present when the watcher is attached
    init {
        editText.get()?.let { editText ->
            val validationResult = ConfigItemValidator.validate(item, editText.text.toString())
            if (validationResult is ValidationError) {
                editText.error = validationResult.message
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        // A null Editable neither validates nor saves anything.
        s?.let { editable ->
            editText.get()?.let {
                val validationResult = ConfigItemValidator.validate(item, editable.toString())
                if (validationResult is ValidationError) {
                    it.error = validationResult.message
                }
            }

            // The text is saved even when validation failed; the error only marks the field.
            CoroutineScope(Dispatchers.IO).launch {
                // Number items are sent as a Float, or as Int 0 when the text is empty or cannot
                // be parsed. For example, "2.5" sends 2.5f, while "abc" and "" both send 0.
                if (item.type == "number") {
                    PluginRpcClient.sharedInstance.setPluginConfig(host.pluginName, item.key,
                        if (editable.toString().isNotEmpty()) editable.toString().toFloatOrNull() ?: 0 else 0
                    )
                } else {
                    PluginRpcClient.sharedInstance.setPluginConfig(host.pluginName, item.key, editable.toString())
                }
            }
        }
    }
}
