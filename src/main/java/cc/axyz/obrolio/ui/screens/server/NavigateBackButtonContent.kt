/*
 * Renders an icon button that shows the back icon and, when tapped, pops the navigation back
 * stack.
 */
package cc.axyz.obrolio.ui.screens.server

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

@Composable
fun NavigateBackButtonContent(navController: NavController) {
    IconButton(onClick = NavigateBackAction(navController), content = AsrSettingsConstants.backIcon)
}
