/*
 * Shows a ConfigItem's comment as plain Text, and emits nothing at all when the comment is null.
 */
package cc.axyz.obrolio.ui.screens.server

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cc.axyz.obrolio.ui.model.server.ConfigItem

/**
 * ConfigItem comment label.
 */
class ConfigItemComment(
    val item: ConfigItem,
) {
    @Composable
    operator fun invoke() {
        item.comment?.let {
            Text(
                text = it,
            )
        }
    }
}
