/*
 * Holds composable content blocks and preview entry points that are built once with the object, so
 * callers can reuse the same lambda instances. The icons and texts read their colours from
 * MaterialTheme when composed, each dimmed by a fixed alpha. Two placeholders show MarketScreen,
 * and a third shows the first market item.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object MarketScreenSingletons {

    /**
     * Meant for a RowScope slot: an icon, a 4 dp gap, then a label, both tinted onBackground at
     * 70% opacity.
     */
    val helpButtonLambda: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.HelpOutline,
            contentDescription = "帮助",
            tint = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f)
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(text = "如何配置 MCP Servers", color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f))
    }

    val searchTextLambda: @Composable () -> Unit = {
        Text(
            text = "搜索",
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
        )
    }

    /**
     * Uses the same 60% onSurface tint as searchTextLambda, so the hint text and icon match.
     */
    val searchIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Search,
            contentDescription = "搜索图标",
            tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
        )
    }

    /**
     * The label colour is fixed black and is not read from the theme.
     */
    val confirmButtonLambda: @Composable RowScope.() -> Unit = {
        Text("确认", color = Color.Black)
    }

    // Market screen with all defaults
    val placeholderLambdaOne: @Composable () -> Unit = {
        MarketScreen()
    }

    // Market screen with the flag passed explicitly as false
    val placeholderLambdaTwo: @Composable () -> Unit = {
        MarketScreen(isDarkTheme = false)
    }

    /**
     * first() throws NoSuchElementException when marketItems is empty.
     */
    val firstItemLambda: @Composable () -> Unit = {
        MarketListItem(marketItems.first())
    }
}
