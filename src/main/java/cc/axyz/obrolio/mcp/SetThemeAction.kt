/*
 * Maps a "theme" property of "light", "dark" or "system" to an AppCompat night mode and applies it
 * on the main thread. An unknown theme gives a plain error string.
 */
package cc.axyz.obrolio.mcp

import androidx.appcompat.app.AppCompatDelegate
import cc.axyz.obrolio.mcp.board.BoardMarkerQ
import cc.axyz.obrolio.mcp.board.setNightMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SetThemeAction(private val alter: BoardMarkerQ): (PropertySet) -> McpValue {
    override fun invoke(properties: PropertySet): McpValue {
        val theme = properties.getProperty("theme").getValue<String>()
        val validThemes = listOf("light", "dark", "system")
        return if (theme in validThemes) {
            val nightMode = when (theme) {
                "dark" -> AppCompatDelegate.MODE_NIGHT_YES
                "light" -> AppCompatDelegate.MODE_NIGHT_NO
                else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            }
            // Launched without being awaited, so true is returned before the mode takes effect.
            CoroutineScope(Dispatchers.Main).launch {
                setNightMode(nightMode)
            }
            TrueBooleanValue()
        } else {
            // For "blue" this gives: Error: Invalid theme 'blue'. Available: light, dark, system.
            StringValue("Error: Invalid theme '$theme'. Available: ${validThemes.joinToString()}")
        }
    }
}
