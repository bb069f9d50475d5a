/*
 * Wraps a MarketItem so its settings icon can fill a RowScope slot, with the item's title in the
 * icon's content description.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

class SettingsIconContent(private val item: MarketItem) {

    @Composable
    operator fun RowScope.invoke() {
        Icon(Icons.Filled.Settings, contentDescription = "设置 ${item.title}")
    }
}
