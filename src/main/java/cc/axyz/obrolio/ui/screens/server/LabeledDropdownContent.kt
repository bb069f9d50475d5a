/*
 * Captures a dropdown's label, current value, options, change callback and modifier, then forwards
 * all of them unchanged to DropdownSetting when invoked as a composable.
 */
package cc.axyz.obrolio.ui.screens.server

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class LabeledDropdownContent(
    private val label: String,
    private val selectedValue: String,
    private val options: List<String>,
    private val onSelectionChanged: (String) -> Unit,
    private val modifier: Modifier,
) {
    @Composable
    operator fun invoke() {
        DropdownSetting(
            label = label,
            selectedValue = selectedValue,
            options = options,
            onSelectionChanged = onSelectionChanged,
            modifier = modifier
        )
    }
}
