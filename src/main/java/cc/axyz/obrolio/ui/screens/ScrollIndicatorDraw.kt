/*
 * Draw callback that paints the list content, then overlays a vertical bar on the right edge. The
 * bar is sized from the first and last visible index states relative to layoutInfo.totalItemsCount
 * and faded by alphaState.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.unit.Dp
import kotlin.Unit
import kotlin.jvm.functions.Function1

class ScrollIndicatorDraw(
    private val state: LazyListState,
    private val color: Color,
    private val width: Dp,
    private val alphaState: State<Float>,
    private val firstIndexState: State<Float>,
    private val lastIndexState: State<Float>
) : Function1<ContentDrawScope, Unit> {
    // 绘制滚动指示条
    override fun invoke(drawScope: ContentDrawScope) {
    // Content is drawn first so the bar lands on top, and the early exit below still leaves the
    // list visible.
    drawScope.drawContent()

    val totalItems = state.layoutInfo.totalItemsCount
    // 总量
    if (
        totalItems <= 0
    ) return
    // 无列表不画
    if (alphaState.value > 0.0f) {
        val first = firstIndexState.value
        val last = lastIndexState.value
        val total = totalItems.toFloat()
        // 指示条沿右侧竖向绘制，位置与长度按可见项占比计算
        val top = drawScope.size.height * (first / total)
        val height = drawScope.size.height * ((last + 1.0f) / total) - top
        val barWidth = with(drawScope) { width.toPx() }
        drawScope.drawRect(
            color = color,
            topLeft = Offset(drawScope.size.width - barWidth, top),
            size = Size(barWidth, height),
            alpha = alphaState.value
        )
    }
}
}
