/*
 * Sets the app-wide AppCompat night mode; despite being suspend, it never actually suspends.
 */
package cc.axyz.obrolio.mcp.board

import androidx.appcompat.app.AppCompatDelegate

suspend fun setNightMode(mode: Int) {
    AppCompatDelegate.setDefaultNightMode(mode)
}
