package cc.axyz.obrolio.ui.model

/**
 * One-shot UI requests a view model sends to its activity.
 */
sealed class UiAction

// Asks the screen to close (or reload, where the caller says so)
object FinishEvent : UiAction() {
    override fun toString(): String = "Finish"
}
