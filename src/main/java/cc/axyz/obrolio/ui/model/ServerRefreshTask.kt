/*
 * Toggles the server with this id, and calls refresh only after the toggle returns.
 */
package cc.axyz.obrolio.ui.model

internal suspend fun McpServerViewModel.serverRefreshTask(id: String) {
    toggleServer(id)
    refresh()
}
