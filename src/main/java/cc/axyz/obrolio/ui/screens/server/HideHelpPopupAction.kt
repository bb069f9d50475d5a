/*
 * Callback that hides the help popup by setting the shared flag to false.
 */
package cc.axyz.obrolio.ui.screens.server

import androidx.compose.runtime.MutableState

class HideHelpPopupAction(

    private val showHelpPopup: MutableState<Boolean>,

) : () -> Unit {

    override fun invoke() {

        showHelpPopup.value = false

    }

}
