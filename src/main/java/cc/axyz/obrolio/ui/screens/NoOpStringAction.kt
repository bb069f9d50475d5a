/*
 * Two-argument action that ignores its key and value and does nothing.
 */
package cc.axyz.obrolio.ui.screens

object NoOpStringAction : (String, Any?) -> Unit {
    override fun invoke(key: String, value: Any?) = Unit
}
