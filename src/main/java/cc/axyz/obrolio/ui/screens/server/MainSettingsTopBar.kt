package cc.axyz.obrolio.ui.screens.server

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable

/**
 * 服务器配置主页面的顶部栏；这是起始页面，没有返回按钮
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainSettingsTopBar() {
    TopAppBar(title = { Text("Server Config") })
}
