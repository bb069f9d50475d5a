/*
 * Private composable that passes its four arguments unchanged to bottomActions and adds no layout
 * or state of its own.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.runtime.Composable

@Composable
private fun CreateCancelBarContent(
    createAble: Boolean,
    onCreateClick: () -> Unit,
    onCancelClick: () -> Unit,
    isCreate: Boolean
) {
    // 委托给bottomActions
    bottomActions(createAble, onCreateClick, onCancelClick, isCreate)
}
