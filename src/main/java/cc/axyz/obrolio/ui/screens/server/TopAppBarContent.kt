/*
 * Builds a top app bar whose title and back icon come from AsrSettingsConstants, with a navigation
 * button that pops the navigation controller's back stack.
 */
package cc.axyz.obrolio.ui.screens.server

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

class TopAppBarContent(
    private val navController: NavController,
) {
    /**
     * The opt-in is needed because Material 3 marks TopAppBar as experimental.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        TopAppBar(
            title = AsrSettingsConstants.TOP_BAR_TITLE,
            navigationIcon = {
                IconButton(
                    onClick = { navController.popBackStack() },
                    content = AsrSettingsConstants.BACK_ICON
                )
            }
        )
    }
}
