/*
 * Renders a market item's description as one dimmed line that scrolls sideways, with the scroll
 * position owned by the caller.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

/**
 * An alpha of 0.7 on onSurface dims the description below the title. softWrap off with maxLines 1
 * keeps it on one line, and the caller's ScrollState reveals the clipped text.
 */
class SubtitleTextContent(private val item: MarketItem) {
    /**
     * 描述文本的滚动内容
     * @param scrollState 滚动状态
     */
    @Composable
    operator fun invoke(scrollState: ScrollState) {
        // 描述（单行）
        Text(
            text = item.description,
            color = MaterialTheme.colorScheme.onSurface.copy(0.7f),
            fontSize = 13.sp,
            overflow = TextOverflow.Clip,
            softWrap = false,
            maxLines = 1,
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(scrollState)
        )
    }
}
