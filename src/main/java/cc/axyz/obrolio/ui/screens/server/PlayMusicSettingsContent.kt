/*
 * Renders the Play Music plugin settings as a column of fields bound to a PlayMusicPluginConfig.
 * It keeps no state of its own: every edit builds a new config with copy and hands it to
 * onConfigChange. The fields only show a change once the caller passes the updated config back in.
 */
package cc.axyz.obrolio.ui.screens.server

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import cc.axyz.obrolio.ui.model.server.PlayMusicPluginConfig

@Composable
fun PlayMusicSettingsContent(
    config: PlayMusicPluginConfig,
    onConfigChange: (PlayMusicPluginConfig) -> Unit
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        SectionTitle("Play Music Plugin")

        ConfigTextField(
            label = "Music Directory",
            value = config.musicDir,
            onValueChange = { onConfigChange(config.copy(musicDir = it)) }
        )

        // Each list callback copies musicExt into a new mutable list and changes it by index. It
        // then emits a config holding that list; adding appends the placeholder .new_ext.
        EditableListField(
            label = "Music Extensions",
            items = config.musicExt.toMutableList(),
            onAddItem = { config.musicExt.toMutableList().apply { add(".new_ext") }.let { config.copy(musicExt = it) }.also(onConfigChange) },
            onRemoveItem = { index -> config.musicExt.toMutableList().apply { removeAt(index) }.let { config.copy(musicExt = it) }.also(onConfigChange) },
            onItemChange = { index, newValue -> config.musicExt.toMutableList().apply { set(index, newValue) }.let { config.copy(musicExt = it) }.also(onConfigChange) }
        )

        // Input that does not parse as an Int, such as an empty field or 12a, leaves refreshTime
        // at its previous value in the emitted config.
        ConfigTextField(
            label = "Refresh Time (seconds)",
            value = config.refreshTime.toString(),
            onValueChange = { onConfigChange(config.copy(refreshTime = it.toIntOrNull() ?: config.refreshTime)) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
        )
    }
}
