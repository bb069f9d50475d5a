/*
 * Shows the server configuration screen in Compose, edge to edge. Its view model is scoped to this
 * activity and reaches ServerConfigContent through the activity reference.
 */
package cc.axyz.obrolio.activity

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import cc.axyz.obrolio.ui.model.server.ServerConfigViewModel

class ServerConfigActivity : ComponentActivity() {
    internal val serverConfigViewModel by viewModels<ServerConfigViewModel>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 启用边缘到边缘模式
        enableEdgeToEdge()

        setContent {
            ServerConfigContent(this)()
        }

    }
}
