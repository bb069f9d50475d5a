/*
 * Builds the Compose navigation graph for the server configuration screens, mapping each route
 * string to one screen composable. Every destination receives the same NavHostController and
 * ServerConfigViewModel, so all screens share one view model instance while moving between routes.
 */
package cc.axyz.obrolio.ui.screens.server

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import cc.axyz.obrolio.ui.model.server.ServerConfigViewModel

@Composable
internal fun ConfigNavHost(
    navController: NavHostController,
    viewModel: ServerConfigViewModel
) {
    // The host opens on the main settings route, and navigating to a route string not registered
    // below finds no matching destination.
    NavHost(navController = navController, startDestination = "main_settings") {
        composable("main_settings") { ServerScreens.MainSettingsScreen(navController, viewModel) }
        composable("server_settings") { ServerScreens.ServerSettingsScreen(navController, viewModel) }
        composable("llm_settings") { ServerScreens.LlmSettingsScreen(navController, viewModel) }
        composable("asr_settings") { ServerScreens.AsrSettingsScreen(navController, viewModel) }
        composable("tts_settings") { ServerScreens.TtsSettingsScreen(navController, viewModel) }
        composable("plugins_settings") { PluginsSettingsScreen(navController, viewModel) }
        composable("prompt_settings") { ServerScreens.PromptSettingsScreen(navController, viewModel) }
        composable("others_settings") { ServerScreens.OthersSettingsScreen(navController, viewModel) }
        composable("custom_settings") { ServerScreens.CustomSettingsScreen(navController, viewModel) }
        // The console log route gets the same view model as the settings screens.
        composable("console_log") { ConsoleScreen(navController, viewModel) }
    }
}
