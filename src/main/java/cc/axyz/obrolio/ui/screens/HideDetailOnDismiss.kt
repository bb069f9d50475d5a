/*
 * A no-argument callback that sets the shared detail flag to false whenever it is invoked.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

private class HideDetailOnDismiss(
    showMcpDetailState: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Delegated, so each write lands in the caller's state object.
     */
    private var showMcpDetail by showMcpDetailState

    override fun invoke() {
        showMcpDetail = false
    }
}
