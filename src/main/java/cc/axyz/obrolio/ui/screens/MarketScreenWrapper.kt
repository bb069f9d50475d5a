/*
 * Keeps a view model and theme flag so MarketScreen can be passed as a no-argument composable,
 * forwarding both unchanged on each call.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.runtime.Composable
import cc.axyz.obrolio.ui.model.McpMarketViewModel

/**
 * 以相同参数重新调用 MarketScreen。
 */
class MarketScreenWrapper(
    private val viewModel: McpMarketViewModel,
    private val isDarkTheme: Boolean
) {
    @Composable
    operator fun invoke() {
        MarketScreen(viewModel = viewModel, isDarkTheme = isDarkTheme)
    }
}
