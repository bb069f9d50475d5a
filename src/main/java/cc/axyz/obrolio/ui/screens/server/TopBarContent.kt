/*
 * Builds a top app bar with a title and a back-navigation button.
 */
package cc.axyz.obrolio.ui.screens.server

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

/**
 * Material 3 marks TopAppBar as experimental, so this opt-in is required to call it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TopBarContent(navController: NavController) {
    TopAppBar(
        title = AsrSettingsConstants.topBarTitle,
        navigationIcon = {
            NavigateBackButtonContent(navController)
        }
    )
}
