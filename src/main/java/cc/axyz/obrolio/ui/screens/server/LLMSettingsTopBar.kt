/*
 * Builds the LLM settings top bar with its title and back icon from ConfigAppComposables; tapping
 * the back button pops the NavController's back stack.
 */
package cc.axyz.obrolio.ui.screens.server

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

class LLMSettingsTopBar(
    navController: NavController,
) {
    private val navController = navController

    /**
     * TopAppBar is experimental in Material 3, so calling it needs this opt-in.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        TopAppBar(
            title = ConfigAppComposables.llmSettingsTitle,
            navigationIcon = {
                IconButton(
                    onClick = { navController.popBackStack() },
                    content = ConfigAppComposables.backIcon,
                )
            },
        )
    }
}
