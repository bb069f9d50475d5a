/*
 * Renders an editable form for a Home Assistant plugin config. Each edit is reported by passing a
 * modified copy of the config to onConfigChange; the config passed in is never changed. The caller
 * owns the state and must pass the new config back in before any field shows the edit.
 */
package cc.axyz.obrolio.ui.screens.server

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cc.axyz.obrolio.ui.model.server.HomeAssistantPluginConfig

@Composable
fun HomeAssistantSettingsContent(
    config: HomeAssistantPluginConfig,
    onConfigChange: (HomeAssistantPluginConfig) -> Unit
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        SectionTitle(title = "Home Assistant Plugin")
        // Each device is one comma-separated string. Adding appends "New Device,,", so its type
        // and entity ID start empty. Remove and change build a new list from the current config at
        // the given index and replace devices in a copy.
        EditableListField(
            label = "Devices (Name,Type,EntityID)",
            items = config.devices.toMutableList(),
            onAddItem = {
                onConfigChange(config.copy(devices = config.devices + "New Device,,"))
            },
            onRemoveItem = { index ->
                val newList = config.devices.toMutableList().apply { removeAt(index) }
                onConfigChange(config.copy(devices = newList))
            },
            onItemChange = { index, newValue ->
                val newList = config.devices.toMutableList().apply { this[index] = newValue }
                onConfigChange(config.copy(devices = newList))
            }
        )
        ConfigTextField(
            label = "Base URL",
            value = config.baseUrl,
            onValueChange = { onConfigChange(config.copy(baseUrl = it)) }
        )
        ConfigTextField(
            label = "API Key",
            value = config.apiKey,
            onValueChange = { onConfigChange(config.copy(apiKey = it)) },
            isPassword = true
        )
    }
}
