/*
 * Holds a label, the item list and the add, remove and change callbacks, and passes them unchanged
 * to EditableListField when invoked.
 */
package cc.axyz.obrolio.ui.screens.server

import androidx.compose.runtime.Composable

class StringListEditorContent(

    private val label: String,

    private val items: List<String>,

    private val onAddItem: () -> Unit,

    private val onRemoveItem: (Int) -> Unit,

    private val onItemChange: (Int, String) -> Unit,

) {

    @Composable

    operator fun invoke() = EditableListField(label, items, onAddItem, onRemoveItem, onItemChange)

}
