/*
 * A singleton no-argument callback that does nothing when invoked.
 */
package cc.axyz.obrolio.ui.screens

object NoOpClickHandler : () -> Unit {
  override operator fun invoke() {
  }
}
