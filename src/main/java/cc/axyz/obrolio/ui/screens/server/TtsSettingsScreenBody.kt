/*
 * Renders the TTS settings list: a provider dropdown, then one editor for each key of the selected
 * provider's JSON object. Both edit paths build a modified copy of viewModel.getConfig() and store
 * it with setConfig instead of mutating the config. Field edits round-trip the tts config through
 * Gson and JSONObject so that one key can be replaced by name.
 */
package cc.axyz.obrolio.ui.screens.server

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cc.axyz.obrolio.ui.model.server.ConfigItem
import cc.axyz.obrolio.ui.model.server.ServerConfigViewModel
import cc.axyz.obrolio.ui.model.server.TtsConfig
import com.google.gson.Gson
import org.json.JSONObject

@Composable
fun TtsSettingsScreenBody(
    selectedTTS: String,
    ttsJson: JSONObject,
    ttsOptions: List<String>,
    viewModel: ServerConfigViewModel,
    paddingValues: PaddingValues
) {
    LazyColumn(
        modifier = Modifier.padding(paddingValues).padding(horizontal = 16.dp),
        contentPadding = PaddingValues(bottom = 72.dp)
    ) {
        item {
            if (ttsOptions.isNotEmpty()) {
                // Switching provider only changes tts; the other selectedModule fields are
                // copied unchanged.
                DropdownSetting(
                    label = "Selected TTS Provider",
                    selectedValue = selectedTTS,
                    options = ttsOptions,
                    onSelectionChanged = {
                        val newModule = viewModel.getConfig().selectedModule.copy(tts = it)
                        viewModel.setConfig(viewModel.getConfig().copy(selectedModule = newModule))
                    })
            } else {
                Text("No TTS Provider configured.")
            }
        }

        item { Spacer(modifier = Modifier.height(8.dp)) }

        // The per-key section appears only when a provider is selected and ttsJson holds an object
        // under that name; otherwise the list ends after the spacer.
        if (selectedTTS.isNotEmpty() && ttsJson.has(selectedTTS)) {
            val ttsConfig = ttsJson.getJSONObject(selectedTTS)
            item { SectionTitle("$selectedTTS Configuration") }
            val keys = ttsConfig.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // Each key's value is read once while the list is built, and the editor gets it
                // wrapped in a ConfigItem.
                val value = ttsConfig.get(key)
                val configItem = ConfigItem(key, value)
                item {
                    ConfigItemEditor(configItem) { updatedValue ->
                        // Only keys already present in the provider's config are updated
                        val currentTtsJson = JSONObject(Gson().toJson(viewModel.getConfig().tts))
                        if (currentTtsJson.has(selectedTTS)) {
                            val providerConfig = currentTtsJson.getJSONObject(selectedTTS)
                            if (providerConfig.has(key)) {
                                providerConfig.put(key, updatedValue)
                            }
                        }
                        // The edited JSON becomes a TtsConfig again; if the provider or key is
                        // missing, the unchanged config is written back.
                        val updatedTtsConfig =
                            Gson().fromJson(currentTtsJson.toString(), TtsConfig::class.java)
                        viewModel.setConfig(viewModel.getConfig().copy(tts = updatedTtsConfig))
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                }
            }
        }
    }
}
