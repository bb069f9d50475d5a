package cc.axyz.obrolio.ui.screens.server

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

/**
 * 自定义设置页面的顶部栏，返回按钮弹出当前页面，不保存编辑
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CustomSettingsTopBar(navController: NavController) {
    TopAppBar(
        title = { Text("Custom Settings") },
        navigationIcon = {
            IconButton(onClick = { navController.popBackStack() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
            }
        }
    )
}
