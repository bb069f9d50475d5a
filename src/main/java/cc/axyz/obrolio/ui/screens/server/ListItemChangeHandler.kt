/*
 * Binds a fixed row index to a two-argument change callback, so the row's one-argument text
 * handler reports which item changed.
 */
package cc.axyz.obrolio.ui.screens.server

class ListItemChangeHandler(
    onItemChange: (Int, String) -> Unit,
    index: Int,
) : (String) -> Unit {
    private val onItemChange = onItemChange
    private val index = index

    override fun invoke(newItemValue: String) {
        onItemChange(index, newItemValue)
    }
}
