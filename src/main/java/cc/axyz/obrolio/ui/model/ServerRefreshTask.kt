package cc.axyz.obrolio.ui.model

private suspend fun McpServerViewModel.serverRefreshTask(id: String) {
    toggleServer(id)
    refresh()
}
