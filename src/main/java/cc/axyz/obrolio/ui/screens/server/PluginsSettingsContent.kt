package cc.axyz.obrolio.ui.screens.server

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cc.axyz.obrolio.ui.model.server.PluginsConfig
import cc.axyz.obrolio.ui.model.server.ServerConfigViewModel
import com.google.common.util.concurrent.w_2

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
            // Each callback sends a copy of pluginsData with only its own field replaced, so the
            // other plugins keep the values read in this composition.
            w_2.h(pluginsData.getWeather) { updated ->
                viewModel.updatePlugins(pluginsData.copy(getWeather = updated))
            }
        }

        // Dividers sit only between editors, so the last item has none and the 72 dp bottom
        // padding follows it directly.
        item(content = MoveEyesContinuation.divider1)

        item {
            w_2.b(pluginsData.getNewsFromChinanews) { updated ->
                viewModel.updatePlugins(pluginsData.copy(getNewsFromChinanews = updated))
            }
        }

        item(content = MoveEyesContinuation.divider2)

        item {
            w_2.e(pluginsData.getNewsFromNewsnow) { updated ->
                viewModel.updatePlugins(pluginsData.copy(getNewsFromNewsnow = updated))
            }
        }

        item(content = MoveEyesContinuation.divider3)

        // Home Assistant
        item {
            // The Home Assistant entry follows the same single-field copy rule as the others.
            w_2.c(pluginsData.homeAssistant) { updated ->
                viewModel.updatePlugins(pluginsData.copy(homeAssistant = updated))
            }
        }

        item(content = MoveEyesContinuation.divider4)

        // 音乐
        item {
            w_2.g(pluginsData.playMusic) { updated ->
                viewModel.updatePlugins(pluginsData.copy(playMusic = updated))
            }
        }
    }
}
