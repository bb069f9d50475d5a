/*
 * Sends FinishEvent through the view model's events to request a reload.
 */
package cc.axyz.obrolio.ui.model

suspend fun AgentViewModel.emitReload() {
    events.emit(FinishEvent)
}
