/*
 * A shared no-op (String, Any?) callback that discards both arguments.
 */
package cc.axyz.obrolio.ui.screens

object IgnoreArgsAction : (String, Any?) -> Unit {
    override fun invoke(
        p1: String,
        p2: Any?,
    ) {
    }
}
