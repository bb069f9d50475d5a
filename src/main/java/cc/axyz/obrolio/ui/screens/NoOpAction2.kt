package cc.axyz.obrolio.ui.screens

/**
 * Click handler that deliberately does nothing.
 */
object NoOpAction2 : () -> Unit {
  override operator fun invoke() {
  }
}
