/*
 * Entry composable for the server screen, delegating everything to ServerSettingsScreen.
 */
package cc.axyz.obrolio.ui.screens.server

import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import cc.axyz.obrolio.ui.model.server.ServerConfigViewModel
import cc.axyz.obrolio.ui.screens.server.ServerScreens.ServerSettingsScreen

@Composable
fun ServerScreenContent(
    navController: NavController,
    viewModel: ServerConfigViewModel
) {
    // Nothing is read or held here; both arguments pass through unchanged.
    ServerSettingsScreen(navController, viewModel)
}
