/*
 * Saves edited server config through the view model, then refreshes its lists.
 */
package cc.axyz.obrolio.ui.model

class SaveConfigJob(
    private val viewModel: McpServerViewModel,
    private val json: String
) {
    suspend operator fun invoke() {
        viewModel.saveConfig(json)
        viewModel.refresh()
    }
}
