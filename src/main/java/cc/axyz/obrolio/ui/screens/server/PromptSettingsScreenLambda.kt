/*
 * Holds a navigation controller and a server-config view model and, when invoked as a composable,
 * passes them to the prompt settings screen.
 */
package cc.axyz.obrolio.ui.screens.server

import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import cc.axyz.obrolio.ui.model.server.ServerConfigViewModel
import cc.axyz.obrolio.ui.screens.server.ServerScreens.PromptSettingsScreen

/** Recomposition callback for [PromptSettingsScreen] */
private class PromptSettingsScreenLambda(
    val navController: NavController,
    val viewModel: ServerConfigViewModel,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // This resolves to the PromptSettingsScreen member of ServerScreens through the import.
        PromptSettingsScreen(
            navController,
            viewModel
        )
    }
}
