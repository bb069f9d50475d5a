/*
 * Renders a single confirm button that passes the caller's current agent-id selection to onConfirm
 * when pressed.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The selection is caller-owned MutableState, so the click reads the set as it is at press time.
 */
class AddToAgentDialogContent(
    private val onConfirm: (Set<String>) -> Unit,
    private val selectedAgentIds: MutableState<Set<String>>

) {
    @Composable
    operator fun invoke() {


        Button(
            onClick = {
                sampleTools
                onConfirm(selectedAgentIds.value)
            },
            colors = ButtonDefaults.buttonColors(
                containerColor = enabledColor
            ),
            content = McpScreenComposables.confirmTextButtonContent,
        )
    }
}
