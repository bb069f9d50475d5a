/*
 * Renders a market item as a clickable avatar, forwarding the click handler unchanged.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.runtime.Composable

@Composable
fun MarketItemClickComposable(item: MarketItem, onClick: () -> Unit) {
    ClickableUserAvatar(item = item, onClick = onClick)
}
