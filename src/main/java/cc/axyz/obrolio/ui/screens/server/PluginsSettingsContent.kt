/*
 * Builds the scrolling body of the plugins settings screen: five plugin editors in one lazy list,
 * separated by divider items. Each editor gets its own part of the plugins config. When that part
 * changes, the editor sends the view model a copy of the whole config with only that part
 * replaced. The list sits inside the scaffold padding plus a 16 dp horizontal margin.
 */
package cc.axyz.obrolio.ui.screens.server

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cc.axyz.obrolio.ui.model.server.PluginsConfig
import cc.axyz.obrolio.ui.model.server.ServerConfigViewModel

// Scaffold content of the plugins settings screen: one editor per plugin, separated by dividers.
fun PluginsSettingsContent(
    pluginsData: PluginsConfig,
    viewModel: ServerConfigViewModel
): @Composable (PaddingValues) -> Unit = { paddingValues ->
    LazyColumn(
        modifier = Modifier
            .padding(paddingValues)
            .padding(horizontal = 16.dp),
        contentPadding = PaddingValues(bottom = 72.dp)
    ) {
        item {
            // The copy starts from the pluginsData passed into this call. Every other plugin field
            // keeps the value it had in that snapshot.
            WeatherSettings(pluginsData.getWeather) { updated ->
                viewModel.updatePlugins(pluginsData.copy(getWeather = updated))
            }
        }

        // Divider content is taken ready-made from MoveEyesContinuation rather than written
        // inline.
        item(content = MoveEyesContinuation.divider1)

        item {
            ChinaNewsSettingsColumn(pluginsData.getNewsFromChinanews) { updated ->
                viewModel.updatePlugins(pluginsData.copy(getNewsFromChinanews = updated))
            }
        }

        item(content = MoveEyesContinuation.divider2)

        item {
            NewsNowSettingsContent(pluginsData.getNewsFromNewsnow) { updated ->
                viewModel.updatePlugins(pluginsData.copy(getNewsFromNewsnow = updated))
            }
        }

        item(content = MoveEyesContinuation.divider3)

        // Home Assistant
        item {
            HomeAssistantSettingsContent(pluginsData.homeAssistant) { updated ->
                viewModel.updatePlugins(pluginsData.copy(homeAssistant = updated))
            }
        }

        item(content = MoveEyesContinuation.divider4)

        // 音乐
        item {
            PlayMusicSettingsContent(pluginsData.playMusic) { updated ->
                viewModel.updatePlugins(pluginsData.copy(playMusic = updated))
            }
        }
    }
}
