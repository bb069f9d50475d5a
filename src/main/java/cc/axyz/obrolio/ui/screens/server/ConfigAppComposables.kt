package cc.axyz.obrolio.ui.screens.server

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Fixed composable slots of the config app's LLM and custom settings screens.
 */
object ConfigAppComposables {
    val llmSettingsTitle: @Composable () -> Unit = { Text("LLM Settings") }

    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }

    val saveButtonContent: @Composable RowScope.() -> Unit = { Text("Save") }
}
