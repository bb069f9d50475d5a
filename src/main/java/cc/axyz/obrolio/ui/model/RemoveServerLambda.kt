/*
 * Deletes a server, then refreshes so the list reflects the removal.
 */
package cc.axyz.obrolio.ui.model

internal suspend fun McpServerViewModel.removeServer(id: String) {
        deleteServer(id)
        refresh()
}
