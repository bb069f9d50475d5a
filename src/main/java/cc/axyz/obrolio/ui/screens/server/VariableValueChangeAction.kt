/*
 * Writes a new value for one key into a copy of a string variable map and reports that copy
 * through a callback.
 */
package cc.axyz.obrolio.ui.screens.server

private class VariableValueChangeAction(
    private val variables: Map<String, String>,
    private val key: String,
    private val onVariablesChange: (Map<String, String>) -> Unit,
) : (String) -> Unit {
    override fun invoke(newValueStr: String) {
        // Dynamic modification of values
        variables.toMutableMap().apply {
            // put adds the key when it is absent, so an unknown key becomes a new entry.
            put(key, newValueStr)
            onVariablesChange(this)
        }
    }
}
