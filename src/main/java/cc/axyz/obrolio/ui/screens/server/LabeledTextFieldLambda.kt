package cc.axyz.obrolio.ui.screens.server

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

/** Recomposition callback for [TextFieldSetting] */
private class LabeledTextFieldLambda(
    val label: String,
    val value: String,
    val onValueChange: (String) -> Unit,
    val keyboardType: KeyboardType,
    val modifier: Modifier,
    val isMultiline: Boolean,
    val maxLines: Int,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Positional call: order must match TextFieldSetting's parameters, since label and value
        // are both String and would swap without error.
        TextFieldSetting(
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
