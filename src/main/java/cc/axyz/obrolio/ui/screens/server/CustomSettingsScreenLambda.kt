/*
 * Holds a NavController and view model so a no-argument composable can be passed as a route body,
 * forwarding both to ServerScreens.CustomSettingsScreen.
 */
package cc.axyz.obrolio.ui.screens.server

import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import cc.axyz.obrolio.ui.model.server.ServerConfigViewModel

class CustomSettingsScreenLambda(
    navController: NavController,
    viewModel: ServerConfigViewModel,
) {
    private val navController = navController
    private val viewModel = viewModel

    @Composable
    operator fun invoke() {
        ServerScreens.CustomSettingsScreen(navController, viewModel)
    }
}
