/*
 * Emits an OpenUrlAction carrying the url on the agent view model's event flow.
 */
package cc.axyz.obrolio.ui.model

suspend fun AgentViewModel.emitUrlEvent(url: String) {
    events.emit(OpenUrlAction(url))
}
