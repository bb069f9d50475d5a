/*
 * Fills an exposed dropdown box with a read-only field showing the current choice and a menu of
 * the options. Open state lives in the caller's MutableState: the trailing icon reads it, and
 * dismissal or a pick sets it false. Picks go only to the callback.
 */
package cc.axyz.obrolio.ui.screens.server

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

class DropdownBoxContent(
    private val selectedValue: String,
    private val expanded: MutableState<Boolean>,
    private val options: List<String>,
    private val onSelectionChanged: (String) -> Unit,
) {
    @Composable
    operator fun ExposedDropdownMenuBoxScope.invoke() {
        OutlinedTextField(
            modifier = Modifier
                .menuAnchor(MenuAnchorType.PrimaryNotEditable, true)
                .fillMaxWidth(),
            value = selectedValue,
            // Read-only field: the value only changes through the menu below
            onValueChange = {},
            readOnly = true,
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value) },
        )
        ExposedDropdownMenu(
            expanded = expanded.value,
            onDismissRequest = { expanded.value = false },
        ) {
            options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option) },
                    onClick = {
                        onSelectionChanged(option); expanded.value = false
                    })
            }
        }
    }
}
