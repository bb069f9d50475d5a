/*
 * Draws the console screen's top app bar, with title and navigation icon content taken from
 * ConsoleTopBarSlots.
 */
package cc.axyz.obrolio.ui.screens.server

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

/**
 * 控制台的 Top App Bar。
 *
 * @param navController 用于处理返回逻辑
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConsoleTopBar(
    navController: NavController
) {
    // Popping ignores popBackStack's Boolean result, so an empty back stack is simply left
    // unchanged.
    TopAppBar(
        title = ConsoleTopBarSlots.consoleTitle,
        navigationIcon = {
            IconButton(onClick = { navController.popBackStack() }, content = ConsoleTopBarSlots.consoleNavIcon)
        },
    )
}
