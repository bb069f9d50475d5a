/*
 * Flips the shared expanded flag on each call, so true becomes false whatever Boolean is passed
 * in.
 */
package cc.axyz.obrolio.ui.screens.server

import androidx.compose.runtime.MutableState

class ExpandedToggle(
    private val expanded: MutableState<Boolean>
) : Function1<Boolean, Unit> {
    override fun invoke(newState: Boolean) {
        expanded.value = !expanded.value
    }
}
