/*
 * Adapts onPlayClick into a function-typed object that calls it on each invoke.
 */
package cc.axyz.obrolio.ui.screens

class PlayClickAction(private val onPlayClick: () -> Unit) : () -> Unit {
    override fun invoke() {
        onPlayClick()
    }
}
