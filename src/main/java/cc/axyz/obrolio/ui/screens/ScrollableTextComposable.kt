/*
 * Wraps text in AutoScrollingTextItem and hands it the composable slot that receives a
 * ScrollState.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable

@Composable
fun ScrollableTextComposable(text: String, action: @Composable (ScrollState) -> Unit) {
    AutoScrollingTextItem(text = text, content = action)
}
