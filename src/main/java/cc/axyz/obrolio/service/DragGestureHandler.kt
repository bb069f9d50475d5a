/*
 * Turns drag gestures into x and y deltas passed to a callback, consuming each change so other
 * handlers skip it.
 */
package cc.axyz.obrolio.service

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class DragGestureHandler(private val onPositionChanged: (Float, Float) -> Unit) : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    detectDragGestures { change, dragAmount ->
      change.consume()
      // Deltas are measured from the previous drag event, not from where the drag started.
      onPositionChanged(dragAmount.x, dragAmount.y)
    }
  }
}
