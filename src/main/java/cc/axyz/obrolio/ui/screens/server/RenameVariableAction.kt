package cc.axyz.obrolio.ui.screens.server

private class RenameVariableAction(
    private val key: String,
    private val variables: Map<String, String>,
    private val onVariablesChange: (Map<String, String>) -> Unit,
) : (String) -> Unit {
    override fun invoke(newKeyStr: String) {
        // Dynamically change the variable name (if it has actually been modified and does not conflict with existing variable names)
        if (newKeyStr.isNotBlank() && newKeyStr != key && !variables.containsKey(newKeyStr)) {
            val updatedVariables = variables.toMutableMap()
            // Removing then reinserting moves the entry to the end of the copy's insertion order,
            // so a renamed variable changes position.
            val oldValue = updatedVariables.remove(key)
            // If key is absent, an unchanged copy is still passed on.
            if (oldValue != null) {
                updatedVariables[newKeyStr] = oldValue
            }
            onVariablesChange(updatedVariables)
        }
    }
}
