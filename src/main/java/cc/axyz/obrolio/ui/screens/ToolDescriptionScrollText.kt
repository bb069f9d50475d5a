/*
 * Renders one tool's description as a single 14sp line in the surface text color, which scrolls
 * sideways instead of wrapping.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import cc.axyz.obrolio.ui.model.McpTool

// 内部组件：工具描述滚动文本
class ToolDescriptionScrollText(
    private val tool: McpTool
) {
    /**
     * The caller supplies and owns the scroll state, so the scroll position is kept outside this
     * class.
     */
    @Composable
    operator fun invoke(scrollState: ScrollState) {
        Text(
            text = tool.description,
            fontSize = 14.sp,
            modifier = Modifier.horizontalScroll(scrollState),
            color = MaterialTheme.colorScheme.onSurface,
            maxLines = 1
        )
    }
}
