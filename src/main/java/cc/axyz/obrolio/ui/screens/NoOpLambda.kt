/*
 * A callback that takes a name and any data, ignores both and returns nothing.
 */
package cc.axyz.obrolio.ui.screens

class NoOpLambda : (String, Any?) -> Unit {
    override fun invoke(name: String, data: Any?) {
        // no-op
    }
}
