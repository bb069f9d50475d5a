/*
 * Shows one tool entry as an action list row. The description color becomes the row's subtitle
 * color, while the title color and modifier pass through as given.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

@Composable
fun MarketItemComposable(
    item: ToolsItem,
    titleColor: Color,
    descriptionColor: Color,
    modifier: Modifier = Modifier
) {
    ActionListItem(
        item = item,
        titleColor = titleColor,
        subtitleColor = descriptionColor,
        modifier = modifier
    )
}
