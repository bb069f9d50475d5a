/*
 * Opens the help popup by setting the shared flag, then runs the optional extra callback, skipped
 * when null.
 */
package cc.axyz.obrolio.ui.screens.server

import androidx.compose.runtime.MutableState

class ShowHelpPopupAction(

    private val onHelpClick: (() -> Unit)?,

    private val showHelpPopup: MutableState<Boolean>,

) : () -> Unit {

    override fun invoke() {

        showHelpPopup.value = true

        onHelpClick?.invoke()

    }

}
