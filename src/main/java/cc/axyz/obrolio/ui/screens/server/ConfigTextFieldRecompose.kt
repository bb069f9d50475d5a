/*
 * Stores the arguments of one ConfigTextField call and replays them each time the object is
 * invoked in composition.
 */
package cc.axyz.obrolio.ui.screens.server

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable

class ConfigTextFieldRecompose(
    private val label: String,
    private val value: String,
    private val onValueChange: (String) -> Unit,
    private val keyboardOptions: KeyboardOptions,
    private val isPasswordField: Boolean
) {
    @Composable
    operator fun invoke() {
        // isPasswordField is passed on as isPassword. All values are fixed when the object is
        // built, so showing different text needs a new instance.
        ConfigTextField(
            label = label,
            value = value,
            onValueChange = onValueChange,
            keyboardOptions = keyboardOptions,
            isPassword = isPasswordField
        )
    }
}
