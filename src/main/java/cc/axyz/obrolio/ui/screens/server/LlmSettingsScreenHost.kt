/*
 * Wraps LlmSettingsScreen in a class that captures the navigation controller and view model once;
 * invoking it composes that screen with both.
 */
package cc.axyz.obrolio.ui.screens.server

import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import cc.axyz.obrolio.ui.model.server.ServerConfigViewModel
import cc.axyz.obrolio.ui.screens.server.ServerScreens.LlmSettingsScreen

class LlmSettingsScreenHost(

    private val navController: NavController,

    private val viewModel: ServerConfigViewModel,

) {

    @Composable

    operator fun invoke() = LlmSettingsScreen(navController, viewModel)

}
