/*
 * Draws the top app bar for the system-prompt page. The bar has a white 16sp title and a white
 * back arrow. Tapping the arrow pops the NavController back stack, returning to whichever
 * destination opened this page.
 */
package cc.axyz.obrolio.ui.screens.server

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

class PromptSettingsTopBar(
    private val navController: NavController,
) : @Composable () -> Unit {
    /**
     * The opt-in is needed because Material3 marks this TopAppBar with ExperimentalMaterial3Api.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun invoke() {
        TopAppBar(
            title = {
                Text(
                    text = "System prompt - Custom system prompt word",
                    fontSize = 16.sp,
                    color = Color.White,
                )
            },
            navigationIcon = {
                IconButton(
                    onClick = { navController.popBackStack() },
                ) {
                    // "Return" is the label accessibility services announce for the icon-only
                    // button.
                    Icon(
                        imageVector = Icons.Default.ArrowBack,
                        contentDescription = "Return",
                        tint = Color.White,
                    )
                }
            },
        )
    }
}
