/*
 * Deletes one key from a string-to-string variable map and hands the resulting copy to a callback.
 */
package cc.axyz.obrolio.ui.screens.server

private class RemoveVariableAction(
    private val variables: Map<String, String>,
    private val key: String,
    private val onVariablesChange: (Map<String, String>) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Remove the variable
        variables.toMutableMap().apply {
            // A missing key leaves the copy unchanged, but the callback is still called.
            remove(key)
            onVariablesChange(this)
        }
    }
}
