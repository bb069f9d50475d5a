/*
 * Renders the ASR settings list: a provider dropdown, a separator, then one editor per field of
 * the selected provider's JSON object. Edits go back through the view model. A provider choice
 * replaces selectedModule.asr. A field edit converts the current asr config from Gson to a
 * JSONObject, changes that one field, and parses the result back into an AsrConfig before calling
 * setConfig. Both callbacks read getConfig() when the edit happens rather than using the
 * constructor's asrJson, so each edit builds on the latest stored config.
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
import cc.axyz.obrolio.ui.model.server.AsrConfig
import cc.axyz.obrolio.ui.model.server.ConfigItem
import cc.axyz.obrolio.ui.model.server.ServerConfigViewModel
import com.google.gson.Gson
import org.json.JSONObject

/**
 * ASR settings content scaffold.
 */
class AsrSettingsBody(
    val selectedAsr: String,
    val asrJson: JSONObject,
    val asrOptions: List<String>,
    val viewModel: ServerConfigViewModel,
) {
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        LazyColumn(
            modifier = Modifier
                .padding(paddingValues)
                .padding(horizontal = 16.dp),
            contentPadding = PaddingValues(bottom = 72.dp),
        ) {
            item {
                // With an empty option list, a plain message replaces the dropdown, so no provider
                // can be chosen from this screen.
                if (asrOptions.isNotEmpty()) {
                    DropdownSetting(
                        label = "Selected ASR Provider",
                        selectedValue = selectedAsr,
                        options = asrOptions,
                        onSelectionChanged = { newAsr ->
                            val currentModuleConfig = viewModel.getConfig()
                            val updatedSelectedModule =
                                currentModuleConfig.selectedModule.copy(asr = newAsr)
                            viewModel.setConfig(
                                currentModuleConfig.copy(selectedModule = updatedSelectedModule),
                            )
                        },
                    )
                } else {
                    Text("No ASR Provider configured.")
                }
            }

            item(content = AsrSettingsConstants.separatorItem)

            // The field section appears only when a provider is selected and present in asrJson;
            // otherwise the list ends after the separator.
            if (selectedAsr.isNotEmpty() && asrJson.has(selectedAsr)) {
                val currentProviderJson = asrJson.getJSONObject(selectedAsr)

                item { SectionTitle("$selectedAsr Configuration") }
                // Fields appear in the order of the JSONObject key iterator, and each key adds one
                // lazy item whose field name and value are captured when the list is built.
                val fields = currentProviderJson.keys()
                while (fields.hasNext()) {
                    val fieldName = fields.next()
                    val fieldValue = currentProviderJson.get(fieldName)
                    val configItem = ConfigItem(fieldName, fieldValue)
                    item {
                        ConfigItemEditor(item = configItem, onValueChange = { newValue ->
                            val currentAsrJson =
                                JSONObject(Gson().toJson(viewModel.getConfig().asr))
                            // Only fields that already exist for the selected provider are updated.
                            if (currentAsrJson.has(selectedAsr) && currentAsrJson.getJSONObject(selectedAsr)
                                    .has(fieldName)
                            ) {
                                currentAsrJson.getJSONObject(selectedAsr)
                                    .put(fieldName, newValue)
                            }
                            val currentFullConfig = viewModel.getConfig()
                            val updatedAsrConfigString = currentAsrJson.toString()
                            val updatedAsrConfig = Gson()
                                .fromJson(updatedAsrConfigString, AsrConfig::class.java)
                            viewModel.setConfig(currentFullConfig.copy(asr = updatedAsrConfig))
                        })
                        // Adds an 8 dp gap below every field editor.
                        Spacer(modifier = Modifier.height(8.dp))
                    }
                }
            }
        }
    }
}
