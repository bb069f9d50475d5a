/*
 * Navigation entry point that passes the NavController and ServerConfigViewModel straight to
 * ServerScreens.TtsSettingsScreen and does nothing else.
 */
package cc.axyz.obrolio.ui.screens.server

import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import cc.axyz.obrolio.ui.model.server.ServerConfigViewModel
import cc.axyz.obrolio.ui.screens.server.ServerScreens.TtsSettingsScreen

@Composable
fun TtsSettingsScreenHost(
    navController: NavController,
    viewModel: ServerConfigViewModel
) {
    TtsSettingsScreen(navController, viewModel)
}
