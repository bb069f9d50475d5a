/*
 * Renders the helper text under an agent name field from the name, create flag and limit given at
 * construction: up to two red error lines, then a character counter.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import cc.axyz.obrolio.tools.mcp.McpAgentRegistry

/**
 * AgentAvatarAndNameInput 的名称辅助文本："名称不能为空"/"智能体名称已存在"/"N/M" 字数统计。
 */
class AgentNameStatus(
    private val name: String,
    private val isCreate: Boolean,
    private val maxLength: Int
) {
    @Composable
    operator fun invoke() {
        // An empty name only adds the error line; the counter below still renders, e.g. "0/20"
        // when maxLength is 20.
        if (name.isEmpty()) {
            Text(
                text = "名称不能为空",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Duplicates are checked only while creating, so editing an agent under its existing name
        // shows no error.
        if (isCreate && McpAgentRegistry.agents.containsKey(name)) {
            Text(
                text = "智能体名称已存在",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // The counter is always shown, right-aligned across the full width.
        Text(
            text = "${name.length}/$maxLength",
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.End,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
