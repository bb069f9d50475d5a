/*
 * Renders ServerScreens.ConfigApp for the activity, passing it a constant false and the activity's
 * serverConfigViewModel.
 */
package cc.axyz.obrolio.activity

import androidx.compose.runtime.Composable
import cc.axyz.obrolio.ui.screens.server.ServerScreens

// Compose content of ServerConfigActivity.
internal class ServerConfigContent(
    private val activity: ServerConfigActivity
) {
    @Composable
    operator fun invoke() {
        ServerScreens.ConfigApp(
            false,
            activity.serverConfigViewModel
        )
    }
}
