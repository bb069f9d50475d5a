/*
 * Private composable that passes an item, a loading text and a dismiss callback straight to
 * ShowMarketItemInfoDialog.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.runtime.Composable

@Composable
private fun MarketItemInfoDialogWrapper(
    item: MarketItem,
    loadingText: String,
    onDismiss: () -> Unit
) {
    ShowMarketItemInfoDialog(item, loadingText, onDismiss)
}
