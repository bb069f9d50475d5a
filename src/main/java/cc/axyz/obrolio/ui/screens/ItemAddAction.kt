/*
 * Binds one MarketItem to an add callback as a no-argument action.
 */
package cc.axyz.obrolio.ui.screens

class ItemAddAction(
    private val addAction: (MarketItem) -> Unit,
    private val item: MarketItem
) : () -> Unit {
    override fun invoke() {
        addAction(item)
    }
}
