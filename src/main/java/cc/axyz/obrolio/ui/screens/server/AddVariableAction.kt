package cc.axyz.obrolio.ui.screens.server

import androidx.compose.runtime.MutableState

// Adds the entered pair unless the key is blank or already present, then clears the inputs.
fun AddVariableAction(
    variables: Map<String, String>,
    onVariablesChange: (Map<String, String>) -> Unit,
    newKey: MutableState<String>,
    newValue: MutableState<String>
): () -> Unit {
    return {
        // Blank or duplicate keys are rejected and the inputs are kept for editing. Keys are not
        // trimmed, so " a" and "a" count as distinct.
        if (newKey.value.isNotBlank() && !variables.containsKey(newKey.value)) {
            // Works on a copy, so the caller's map is never mutated.
            val newVariables = variables.toMutableMap()
            newVariables[newKey.value] = newValue.value
            onVariablesChange(newVariables)
            newKey.value = ""
            newValue.value = ""
        }
    }
}
