/*
 * Single shared function object whose invoke does nothing, for use wherever a () -> Unit callback
 * is required.
 */
package cc.axyz.obrolio.ui.screens

/**
 * 空操作Lambda
 */
private object NoOpCallback : () -> Unit {
    override fun invoke() {}
}
