/*
 * Registers the set-theme tool, bound to SetThemeAction over BoardRegistry.level5Instance. Its
 * description lists the theme names and the current AppCompat night mode. That mode is read once
 * at registration, so the stated default does not follow later changes.
 */
package cc.axyz.obrolio.mcp

import androidx.appcompat.app.AppCompatDelegate
import cc.axyz.obrolio.mcp.board.BoardRegistry

object ThemeToolRegistration:(BoardRegistry)->Unit{
    override fun invoke(board: BoardRegistry) {
        // joinToString's default separator gives "light, dark, system".
        val themeLevels = listOf("light", "dark", "system").joinToString()
        // Any explicit mode other than night is reported as "light"
        val currentSetting = when (AppCompatDelegate.getDefaultNightMode()) {
            // Unspecified is reported as "system", the same as follow-system.
            AppCompatDelegate.MODE_NIGHT_UNSPECIFIED, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM -> "system"
            AppCompatDelegate.MODE_NIGHT_YES -> "dark"
            else -> "light"
        }
        instance.registerTool(
            "self.screen.set_theme",
            "Set the theme of the screen. Available themes: $themeLevels. Default is '$currentSetting'.",
            PropertySet(
                listOf(
                    Property(
                        "theme",
                        PropertyType.STRING
                    )
                )
            ),
            SetThemeAction(BoardRegistry.level5Instance)
        )
    }
}
