/*
 * Wraps MainSettingsScreen in a class holding the navigation controller and view model; invoking
 * it composes that screen with both, unchanged.
 */
package cc.axyz.obrolio.ui.screens.server

import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import cc.axyz.obrolio.ui.model.server.ServerConfigViewModel
import cc.axyz.obrolio.ui.screens.server.ServerScreens.MainSettingsScreen

class ServerSettingsScreenContent(

    private val navController: NavController,

    private val viewModel: ServerConfigViewModel,

) {

    @Composable

    operator fun invoke() = MainSettingsScreen(navController, viewModel)

}
