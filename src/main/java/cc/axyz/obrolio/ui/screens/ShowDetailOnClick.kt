/*
 * A no-argument click callback that sets the shared detail flag to true, then passes its stored
 * item to the info action.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

private class ShowDetailOnClick(
    private val infoAction: (MarketItem) -> Unit,
    private val item: MarketItem,
    showMcpDetailState: MutableState<Boolean>,
) : () -> Unit {
    private var showMcpDetail by showMcpDetailState

    override fun invoke() {
        // The flag is written before infoAction runs, so that callback reads it as true.
        showMcpDetail = true
        infoAction(item)
    }
}
