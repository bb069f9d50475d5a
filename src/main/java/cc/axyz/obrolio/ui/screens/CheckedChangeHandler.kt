/*
 * Wraps a Boolean callback as a function object that forwards each value unchanged.
 */
package cc.axyz.obrolio.ui.screens

class CheckedChangeHandler(private val onCheckedChange: (Boolean) -> Unit) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) = onCheckedChange(p1)
}
