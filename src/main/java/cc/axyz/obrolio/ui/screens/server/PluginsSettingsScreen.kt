/*
 * PluginsSettingsScreen reads the plugins from the view model's config and passes them, with the
 * view model, to PluginsSettingsContent inside a Scaffold topped by PluginsSettingsTopBar.
 */
package cc.axyz.obrolio.ui.screens.server

import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import cc.axyz.obrolio.ui.model.server.ServerConfigViewModel

/**
 * 插件设置屏幕 - 纯 Compose 实现
 */
@Composable
fun PluginsSettingsScreen(
    navController: NavController,
    viewModel: ServerConfigViewModel = viewModel()
) {
    // getConfig() runs on every recomposition, and remember keyed on its plugins keeps the same
    // value until a different instance comes back.
    val configPlugins = viewModel.getConfig().plugins
    val plugins = remember(configPlugins) { configPlugins }
    
    Scaffold(
        topBar = {
            PluginsSettingsTopBar(navController)
        },
        content = { padding ->
            PluginsSettingsContent(
                pluginsData = plugins,
                viewModel = viewModel
            )(padding)
        }
    )
}
