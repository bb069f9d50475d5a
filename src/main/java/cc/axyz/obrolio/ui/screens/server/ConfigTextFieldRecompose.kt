package cc.axyz.obrolio.ui.screens.server

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composer

/**
 * Each call reruns ConfigTextField with the captured value, so showing a new value needs a new
 * instance. The composer and changed arguments are ignored.
 */
class ConfigTextFieldRecompose(
    private val label: String,
    private val value: String,
    private val onValueChange: (String) -> Unit,
    private val keyboardOptions: KeyboardOptions,
    private val isPasswordField: Boolean
) : Function2<Composer?, Int, Unit> {
    override fun invoke(composer: Composer?, changed: Int) {
        ConfigTextField(
            label = label,
            value = value,
            onValueChange = onValueChange,
            keyboardOptions = keyboardOptions,
            isPasswordField = isPasswordField
        )
    }
}
