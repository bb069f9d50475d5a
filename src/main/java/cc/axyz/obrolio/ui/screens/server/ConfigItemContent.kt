/*
 * Binds one config item and its change callback, then hands both unchanged to ConfigItemEditor
 * when invoked in composition.
 */
package cc.axyz.obrolio.ui.screens.server

import androidx.compose.runtime.Composable
import cc.axyz.obrolio.ui.model.server.ConfigItem

class ConfigItemContent(
    private val item: ConfigItem,
    private val onValueChange: (Any) -> Unit
) {
    @Composable
    operator fun invoke() {
        ConfigItemEditor(item = item, onValueChange = onValueChange)
    }
}
