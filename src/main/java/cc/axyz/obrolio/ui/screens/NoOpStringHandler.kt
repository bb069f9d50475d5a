/*
 * A singleton callback that ignores both its string and its value argument.
 */
package cc.axyz.obrolio.ui.screens

object NoOpStringHandler : (String, Any?) -> Unit {
  override operator fun invoke(p1: String, p2: Any?) {
  }
}
