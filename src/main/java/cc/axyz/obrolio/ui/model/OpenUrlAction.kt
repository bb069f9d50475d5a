/*
 * UI action that carries a url for the screen to open.
 */
package cc.axyz.obrolio.ui.model

data class OpenUrlAction(val url: String) : UiAction() {
    override fun toString(): String = "OpenUrl(url=$url)"
}
