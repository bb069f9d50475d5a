package cc.axyz.obrolio.ui.screens.server

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Fixed composable slots of the console top bar.
 */
object ConsoleTopBarSlots {
    val consoleTitle: @Composable () -> Unit = { Text("Console Log") }

    val consoleNavIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }
}
