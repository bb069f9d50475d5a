package cc.axyz.obrolio.ui.screens.server

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier

// Scaffold content of the console screen: the log view inside the scaffold padding.
fun ConsoleScreenContent(
    logMessages: SnapshotStateList<LogMessage>
): @Composable (PaddingValues) -> Unit = { paddingValues ->
    LogConsoleView(
        logMessages = logMessages,
        modifier = Modifier.padding(paddingValues)
    )
}
