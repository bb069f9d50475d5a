/*
 * Draws the plugin settings screen's top app bar, with title and navigation icon content taken
 * from MoveEyesContinuation.
 */
package cc.axyz.obrolio.ui.screens.server

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

/**
 * 插件设置页面的 Top App Bar。
 *
 * @param navController 用于处理返回逻辑
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PluginsSettingsTopBar(
    navController: NavController
) {
    // Back navigation pops one destination, and its Boolean result is ignored, so an empty stack
    // just stays put.
    TopAppBar(
        title = MoveEyesContinuation.topBarTitle,
        navigationIcon = {
            IconButton(onClick = { navController.popBackStack() }, content = MoveEyesContinuation.navIcon)
        },
    )
}
