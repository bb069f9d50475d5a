/*
 * Holds a MarketItem and its three callbacks, so a MarketListItem call can be stored as an object
 * and run again later.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.runtime.Composable

// Re-runs MarketListItem with the captured arguments on recomposition
class MarketListItemUpdater(
    private val item: MarketItem,
    private val infoAction: (MarketItem) -> Unit,
    private val addAction: (MarketItem) -> Unit,
    private val settingsAction: (MarketItem) -> Unit
) {

    @Composable
    operator fun invoke() {
        // The three callbacks are passed through unchanged and keep their MarketItem-taking
        // signatures.
        MarketListItem(
            item = item,
            onDetailClick = infoAction,
            onAddClick = addAction,
            onSettingsClick = settingsAction
        )
    }
}
