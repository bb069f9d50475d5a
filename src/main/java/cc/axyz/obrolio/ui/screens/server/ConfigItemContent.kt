package cc.axyz.obrolio.ui.screens.server

import androidx.compose.runtime.Composer
import cc.axyz.obrolio.ui.model.server.ConfigItem

/**
 * Lets ConfigItemEditor be passed as a content lambda. onValueChange takes Any, so callers must
 * handle whatever type the editor emits.
 */
class ConfigItemContent(
    private val item: ConfigItem,
    private val onValueChange: (Any) -> Unit
) : Function2<Composer?, Int, Unit> {
    override fun invoke(composer: Composer?, changed: Int) {
        ConfigItemEditor(item = item, onValueChange = onValueChange)
    }
}
