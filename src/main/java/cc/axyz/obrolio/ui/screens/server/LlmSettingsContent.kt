/*
 * Renders the settings screen for the chosen LLM provider as a lazy list, with one editing row for
 * each entry in that provider's JSON config. LlmSettingsContent is itself a composable function of
 * the scaffold padding, so an instance can be passed wherever such a content lambda is expected.
 * Its constructor fixes the provider name, the JSON of all providers, the provider list and the
 * view model for one composition. Each edit goes back through the view model, either as a new
 * config with another provider or as updateLlmField(value, provider, key), while the rows display
 * whatever llmJson holds when the list is built.
 */
package cc.axyz.obrolio.ui.screens.server

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import cc.axyz.obrolio.ui.model.server.ServerConfigViewModel
import org.json.JSONObject

/**
 * Because it implements the composable function type, an instance is called like content(padding).
 * The four constructor values are read only inside invoke, so new settings need a new instance.
 */
class LlmSettingsContent(
        private val selectedLLM: String,
        private val llmJson: JSONObject,
        private val llmOptions: List<String>,
        private val viewModel: ServerConfigViewModel
) : @Composable (PaddingValues) -> Unit {

    @Composable
    override operator fun invoke(paddingValues: PaddingValues) {
        // The extra 72 dp of bottom content padding lies inside the scrolling area, so the last
        // row can scroll up past the list's bottom edge.
        LazyColumn(
            modifier = Modifier.padding(paddingValues).padding(horizontal = 16.dp),
            contentPadding = PaddingValues(bottom = 72.dp),
        ) {
            item {
                // With no providers there is nothing to pick from, so a plain message replaces the
                // dropdown and selectedLLM is not shown.
                if (llmOptions.isNotEmpty()) {
                    // On selection, the current config is copied and only selectedModule.llm is
                    // replaced, so every other config and module field carries over unchanged.
                    // getConfig is read twice here, and both reads are expected to give the same
                    // config.
                    DropdownSetting(
                            label = "Selected LLM Provider",
                            selectedValue = selectedLLM,
                            options = llmOptions,
                            onSelectionChanged = {
                                viewModel.setConfig(
                                        viewModel.getConfig().copy(
                                                selectedModule =
                                                        viewModel.getConfig().selectedModule.copy(
                                                                llm = it
                                                        )
                                        )
                                )
                            }
                    )
                } else {
                    Text("No LLM providers configured.")
                }
            }
            item {
                HorizontalDivider()
            }
            // LLM Configuration
            if (selectedLLM.isNotEmpty() && llmJson.has(selectedLLM)) {
                // The guard above only checks that the key is present. getJSONObject still throws
                // a JSONException if that entry is not a JSON object.
                val llmConfig = llmJson.getJSONObject(selectedLLM)
                item {
                    SectionTitle("$selectedLLM Configuration")
                }

                // The keys are walked while the list content is being built. Each matching key
                // adds its own item, and that item's callbacks capture that key and the value read
                // at build time.
                val keys = llmConfig.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // Since key came from the iterator, get finds it. A value that is not a
                    // String, Boolean or Number, such as JSONObject.NULL, a nested object or an
                    // array, matches none of the branches below and gets no row.
                    val value = llmConfig.get(key)

                    // String values are edited as free text, with the raw JSON key as the label.
                    // Every keystroke is sent to updateLlmField unparsed.
                    if (value is String) {
                        item {
                            TextFieldSetting(
                                    label = key,
                                    value = value as String,
                                    onValueChange = {
                                        viewModel.updateLlmField(
                                                it,
                                                selectedLLM,
                                                key
                                        )
                                    }
                            )
                        }
                    }

                    // A Boolean entry becomes a switch, and the new checked state is stored under
                    // the same provider and key.
                    if (value is Boolean) {
                        item {
                            SwitchSetting(
                                    label = key,
                                    checked = value as Boolean,
                                    onCheckedChange = {
                                        viewModel.updateLlmField(
                                                it,
                                                selectedLLM,
                                                key
                                        )
                                    }
                            )
                        }
                    }

                    if (value is Number) {
                        // Only these three key names get sliders, each with a fixed range. Any
                        // other numeric key, for example max_tokens, falls through to the numeric
                        // text field at the end.
                        when (key) {
                            "temperature" -> {
                                item {
                                    Column(
                                        modifier =
                                            Modifier.padding(horizontal = 0.dp, vertical = 8.dp),
                                        verticalArrangement = Arrangement.Top,
                                        horizontalAlignment = Alignment.Start
                                    ) {
                                        // The label prints the value as stored in the JSON, while
                                        // the slider works on its Float conversion. An Int 1
                                        // therefore reads "Temperature: 1" but sits at 1.0 on the
                                        // slider.
                                        Text("Temperature: $value")
                                        // A Slider with n steps has n + 2 positions. Here 19 steps
                                        // give 21 positions, or 20 gaps of 2 / 20 = 0.1. Dragged
                                        // values snap to those positions and reach updateLlmField
                                        // as a Float.
                                        Slider(
                                                value = value.toFloat(),
                                                onValueChange = {
                                                    viewModel.updateLlmField(
                                                            it,
                                                            selectedLLM,
                                                            key
                                                    )
                                                },
                                                valueRange = 0f..2f, // LLM常见温度范围0-2
                                                steps = 19, // 步长0.1
                                                modifier = Modifier.fillMaxWidth(),
                                        )
                                    }
                                }
                            }
                            "top_p" -> {
                                item {
                                    Column(
                                        modifier =
                                            Modifier.padding(horizontal = 0.dp, vertical = 8.dp),
                                        verticalArrangement = Arrangement.Top,
                                        horizontalAlignment = Alignment.Start
                                    ) {
                                        Text("Top P: $value")
                                        // Nine steps give 11 positions across 0 to 1, which is 10
                                        // gaps of 0.1 each.
                                        Slider(
                                                value = value.toFloat(),
                                                onValueChange = {
                                                    viewModel.updateLlmField(
                                                            it,
                                                            selectedLLM,
                                                            key
                                                    )
                                                },
                                                valueRange = 0f..1f, // top_p范围0-1
                                                steps = 9, // 步长0.1
                                                modifier = Modifier.fillMaxWidth()
                                        )
                                    }
                                }
                            }
                            "frequency_penalty" -> {
                                item {
                                    Column(
                                        modifier =
                                                Modifier.padding(horizontal = 0.dp, vertical = 8.dp),
                                        verticalArrangement = Arrangement.Top,
                                        horizontalAlignment = Alignment.Start
                                    ) {
                                        Text("Frequency Penalty: $value")
                                        // The range spans 4 units, and 39 steps give 41 positions,
                                        // so the gaps are 4 / 40 = 0.1. Negative values down to -2
                                        // are allowed here, unlike the other two sliders.
                                        Slider(
                                                value = value.toFloat(),
                                                onValueChange = {
                                                    viewModel.updateLlmField(
                                                            it,
                                                            selectedLLM,
                                                            key
                                                    )
                                                },
                                                valueRange = -2f..2f, // 频率惩罚范围-2到2
                                                steps = 39, // 步长0.1
                                                modifier = Modifier.fillMaxWidth()
                                        )
                                    }
                                }
                            }
                            else -> {
                                item {
                                    // The shown text is rebuilt from the JSON value on every build
                                    // and kept nowhere else. The field displays only what has been
                                    // stored through the view model.
                                    val tempString =
                                            value.toString()
                                    // Input is stored only when it parses as a Float. Clearing the
                                    // field or typing just "-" gives null from toFloatOrNull, so
                                    // nothing is sent and the field keeps showing the stored
                                    // number. Accepted input is always sent as a Float, even for a
                                    // key that held an integer.
                                    OutlinedTextField(
                                            value = tempString,
                                            onValueChange = {
                                                it.toFloatOrNull()?.let { float ->
                                                    viewModel.updateLlmField(
                                                            float,
                                                            selectedLLM,
                                                            key
                                                    )
                                                }
                                            },
                                            label = { Text(key) },
                                            modifier =
                                                    Modifier.fillMaxWidth()
                                                            .padding(
                                                                    horizontal = 0.dp,
                                                                    vertical = 8.dp
                                                            ),
                                            keyboardOptions = KeyboardOptions(
                                                keyboardType = KeyboardType.Number
                                            )
                                    )
                                }
                            }
                        }

                        if (value is Map<*, *>) {
                            item {
                                VariablesSetting(
                                        variables = value as Map<String, String>,
                                        onVariablesChange = {
                                            viewModel.updateLlmField(
                                                    it,
                                                    selectedLLM,
                                                    key
                                            )
                                        }
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
