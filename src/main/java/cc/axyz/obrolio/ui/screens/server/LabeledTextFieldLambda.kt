package cc.axyz.obrolio.ui.screens.server

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Recomposition callback for [LabeledTextField] */
private class LabeledTextFieldLambda(
    val label: String,
    val value: String,
    val onValueChange: (String) -> Unit,
    val keyboardType: Int,
    val modifier: Modifier,
    val isMultiline: Boolean,
    val maxLines: Int,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Positional call: order must match LabeledTextField's parameters, since label and value
        // are both String and would swap without error.
        LabeledTextField(
            label,
            value,
            onValueChange,
            keyboardType,
            modifier,
            isMultiline,
            maxLines,
        )
    }
}
