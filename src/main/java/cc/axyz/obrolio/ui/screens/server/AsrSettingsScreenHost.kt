/*
 * Wraps ServerScreens.AsrSettingsScreen as an invokable object and passes the stored navController
 * and viewModel through on each composition.
 */
package cc.axyz.obrolio.ui.screens.server

import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import cc.axyz.obrolio.ui.model.server.ServerConfigViewModel

/**
 * ASR settings screen host.
 */
class AsrSettingsScreenHost(
    val navController: NavController,
    val viewModel: ServerConfigViewModel,
) {
    @Composable
    operator fun invoke() {
        ServerScreens.AsrSettingsScreen(navController, viewModel)
    }
}
