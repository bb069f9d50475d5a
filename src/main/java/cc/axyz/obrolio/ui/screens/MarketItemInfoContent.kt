/*
 * Renders a market item's details: a fixed update caption, the item's description, a divider, and
 * then one of three states for its tools. If the item has tools, they appear in a lazy list keyed
 * by tool id, with a capped height. If the list is empty, item.toolsFetched chooses between a
 * no-data message and a spinner that shows the caller's loading text. The caller owns the
 * LazyListState, so the list and its scrollbar modifier share one scroll position, and that
 * position lasts beyond this composable.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 市场物品工具信息对话框内容组件
 *
 * 显示物品的详细信息和可用工具列表
 *
 * @param item 市场物品数据
 * @param lazyListState 列表滚动状态
 * @param loadingText 加载状态显示文本
 */
@Composable
fun MarketItemInfoContent(
    item: MarketItem,
    lazyListState: LazyListState,
    loadingText: String
) {
    // 从item对象中直接获取description
    val description = item.description
    // 列表最大高度
    val maxListHeight = 150.dp

    // 缓存颜色计算
    val contentColor = MaterialTheme.colorScheme.onSurface
    // Holds the same onSurface value as contentColor. It is used for the captions, the
    // description, the spinner and both status rows, and it is also passed to every
    // ActionListItem.
    val secondaryContentColor = MaterialTheme.colorScheme.onSurface
    // The divider uses onSurface at 20% opacity, so it follows whatever color scheme MaterialTheme
    // provides.
    val dividerColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.2f)

    val tools = item.tools

    Column(
        modifier = Modifier.padding(0.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 更新时间
        Text(
            text = "更新于 2025/05/10",
            color = secondaryContentColor,
            fontSize = 12.sp
        )

        Spacer(Modifier.height(8.dp))

        Text(
            text = description,
            color = secondaryContentColor,
            fontSize = 14.sp,
            overflow = TextOverflow.Ellipsis
        )

        Spacer(Modifier.height(16.dp))

        HorizontalDivider(
            thickness = 1.dp,
            color = dividerColor
        )

        Spacer(Modifier.height(16.dp))

        // 工具列表，以工具id作为key
        if (tools.isNotEmpty()) {
            // The list grows with its content up to maxListHeight (150.dp) and scrolls past that.
            // simpleVerticalScrollbar receives the same lazyListState that drives the list.
            LazyColumn(
                modifier = Modifier
                    .simpleVerticalScrollbar(lazyListState)
                    .fillMaxWidth()
                    .heightIn(max = maxListHeight),
                state = lazyListState
            ) {
                // Keys come from tool ids, so Compose can keep per-item state when the list
                // changes. The ids must be unique within tools, because LazyColumn throws on
                // duplicate keys.
                items(
                    count = tools.size,
                    key = { index -> tools[index].id },
                    contentType = { null }
                ) { index ->
                    val tool = tools[index]
                    ActionListItem(tool, contentColor, secondaryContentColor)
                    // Spacing goes only between items. For example, three tools get two 12.dp
                    // gaps. The check compares by equals, so any tool equal to the last one also
                    // gets no spacer.
                    if (tools.last() != tool) {
                        Spacer(Modifier.height(12.dp))
                    }
                }
            }
        } else {
            // An empty list does not say whether loading has finished. With toolsFetched true the
            // no-data row is shown; with false the spinner and loadingText are shown.
            if (item.toolsFetched) {
                // 无数据状态
                Row(
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "暂无数据",
                        color = secondaryContentColor,
                        fontSize = 14.sp
                    )
                }
            } else {
                // 数据加载状态
                Row(
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // 加载状态
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = secondaryContentColor,
                        strokeWidth = 2.dp
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = loadingText,
                        color = secondaryContentColor,
                        fontSize = 14.sp
                    )
                }
            }
        }
    }
}
