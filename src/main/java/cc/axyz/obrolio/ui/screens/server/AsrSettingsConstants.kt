package cc.axyz.obrolio.ui.screens.server

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Fixed composable slots shared by the server settings screens, built once instead of on each
 * recomposition.
 */
object AsrSettingsConstants {
    val topBarTitle: @Composable () -> Unit = { Text("ASR Settings") }
    val TOP_BAR_TITLE = topBarTitle

    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }
    val BACK_ICON = backIcon

    // Divider between the provider dropdown and the provider's fields.
    val separatorItem: @Composable LazyItemScope.() -> Unit = { HorizontalDivider() }

    val deleteButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Delete, contentDescription = "Delete")
        Spacer(Modifier.width(8.dp))
        Text("Delete Token")
    }

    val saveFabContent: @Composable () -> Unit = {
        Icon(Icons.Filled.Save, contentDescription = "Save")
    }
}
