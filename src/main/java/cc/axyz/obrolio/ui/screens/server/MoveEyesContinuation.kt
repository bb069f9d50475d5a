package cc.axyz.obrolio.ui.screens.server

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Fixed composable slots of the plugins settings screen: its top bar and the dividers between the
 * plugin editors.
 */
object MoveEyesContinuation {
    val topBarTitle: @Composable () -> Unit = { Text("Plugins Settings") }

    val navIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }

    val divider1: @Composable LazyItemScope.() -> Unit = { HorizontalDivider(modifier = Modifier.padding(vertical = 16.dp)) }
    val divider2 = divider1
    val divider3 = divider1
    val divider4 = divider1
}
