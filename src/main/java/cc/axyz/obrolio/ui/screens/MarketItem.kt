package cc.axyz.obrolio.ui.screens

import androidx.compose.ui.graphics.Color

/**
 * Market item data class
 */
data class MarketItem(
    val id: String,
    val initial: Char,
    val title: String,
    val tag: String,
    val description: String,
    val circleColor: Color,
    val installed: Boolean = false,
    val url: String? = null,
    val tools: List<ToolsItem> = emptyList(),
    val toolsFetched: Boolean = false,
    val installJson: String = "",
    val featured: Boolean = false
) {
    /**
     * Mark this item as installed with the given JSON configuration.
     */
    fun markInstalled(installJson: String = this.installJson): MarketItem =
        copy(installed = true, installJson = installJson)
}
