/*
 * Binds a fixed row index to onRemoveItem, giving a no-argument click handler for that row.
 */
package cc.axyz.obrolio.ui.screens.server

class RemoveItemAction(
    onRemoveItem: (Int) -> Unit,
    index: Int,
) : () -> Unit {
    private val onRemoveItem = onRemoveItem
    private val index = index

    override fun invoke() {
        onRemoveItem(index)
    }
}
