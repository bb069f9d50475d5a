/*
 * Adapts onUploadClick into a function-typed object that forwards each invoke.
 */
package cc.axyz.obrolio.ui.screens

class UploadClickAction(private val onUploadClick: () -> Unit) : () -> Unit {
    override fun invoke() {
        onUploadClick()
    }
}
