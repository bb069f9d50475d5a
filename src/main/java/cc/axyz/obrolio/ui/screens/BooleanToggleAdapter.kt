/*
 * Adapts a no-argument callback to a Boolean listener, discarding the checked value.
 */
package cc.axyz.obrolio.ui.screens

class BooleanToggleAdapter(private val onToggle: () -> Unit) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) = onToggle()
}
