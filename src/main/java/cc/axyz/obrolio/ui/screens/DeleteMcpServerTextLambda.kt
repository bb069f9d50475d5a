/*
 * Renders the title text of a delete dialog for one MCP server item, built from a fixed prefix
 * followed by that item's id.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget
import androidx.compose.runtime.Composer
import cc.axyz.obrolio.ui.model.McpServerItem

internal class DeleteMcpServerTextLambda(
    private val mcpServerItem: McpServerItem
) : @Composable (Composer?, Int) -> Unit {
    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    override fun invoke(p0: Composer?, p1: Int) {
        // The prefix is a fixed literal, so only the id changes from one dialog to the next.
        Text(text = "\uD83D\uDDD1删除: ${mcpServerItem.id}")
    }
}
