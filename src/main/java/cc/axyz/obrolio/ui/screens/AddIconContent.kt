/*
 * Wraps a MarketItem so its add icon can fill a RowScope slot, with the item's title in the icon's
 * content description.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

class AddIconContent(private val item: MarketItem) {

    @Composable
    operator fun RowScope.invoke() {
        Icon(Icons.Filled.Add, contentDescription = "添加 ${item.title}")
    }
}
