/*
 * Forwards the variable map and its change callback unchanged to VariablesSetting.
 */
package cc.axyz.obrolio.ui.screens.server

import androidx.compose.runtime.Composable

@Composable
fun VariablesContent(variables: Map<String, String>, onVariablesChange: (Map<String, String>) -> Unit) {
    VariablesSetting(variables, onVariablesChange)
}
