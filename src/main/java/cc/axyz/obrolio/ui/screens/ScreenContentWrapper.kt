package cc.axyz.obrolio.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import cc.axyz.obrolio.ui.model.VoiceCloneViewModel
import kotlinx.coroutines.flow.collectLatest

@Composable
fun ScreenContentWrapper(
    viewModel: VoiceCloneViewModel,
    onNavigateAction: (String, Any?) -> Unit = { _, _ -> }
) {
    // Forward every event emitted by the view model to the navigation callback
    LaunchedEffect(Unit) {
        // Keyed on Unit, so collection starts once and keeps the first onNavigateAction even if
        // later recompositions pass another.
        viewModel.eventFlow.collectLatest { event ->
            onNavigateAction("", event)
        }
    }
}
