/*
 * Keeps a theme flag and server config view model, passing both to ServerScreens.ConfigApp when
 * invoked as a composable.
 */
package cc.axyz.obrolio.ui.screens.server

import androidx.compose.runtime.Composable
import cc.axyz.obrolio.ui.model.server.ServerConfigViewModel
import cc.axyz.obrolio.ui.screens.server.ServerScreens.ConfigApp

class ConfigAppHost(
    private val darkTheme: Boolean,
    private val viewModel: ServerConfigViewModel,
) {
    @Composable
    operator fun invoke() {
        ConfigApp(darkTheme, viewModel)
    }
}
