/*
 * Shows a market item's title as one bold line that scrolls sideways, sized within the row scope
 * captured at construction.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * 市场列表项标题的滚动文本内容
 */
class ScrollingTextContent(
    private val item: MarketItem,
    private val thisRow: RowScope
) {

    /**
     * 滚动文本组件
     * @param scrollState 滚动状态
     */
    @Composable
    operator fun invoke(scrollState: ScrollState) {
        // 标题
        Text(
            text = item.title,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            modifier =
                with(thisRow) {
                    // weight is only available inside RowScope, so the stored row scope gives the
                    // title all the width its row siblings leave. horizontalScroll then lets
                    // longer titles slide within that width.
                    Modifier
                        .weight(1f)
                }
                    .horizontalScroll(scrollState),
        )
    }
}
