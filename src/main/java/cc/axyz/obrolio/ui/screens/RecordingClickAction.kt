/*
 * Wraps onRecordingClick in a function object that forwards each invocation to it.
 */
package cc.axyz.obrolio.ui.screens

class RecordingClickAction(private val onRecordingClick: () -> Unit) : () -> Unit {
  override operator fun invoke() {
    onRecordingClick()
  }
}
