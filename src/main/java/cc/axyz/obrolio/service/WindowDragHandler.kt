/*
 * Resize gesture for the floating window: it converts each pixel drag step to Dp and adds it to
 * the shared size states.
 */
package cc.axyz.obrolio.service

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

// Grows or shrinks the window by the drag distance.
class WindowDragHandler(
    val density: Density,
    val windowWidth: MutableState<Dp>,
    val windowHeight: MutableState<Dp>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        detectDragGestures { change, dragAmount ->
            change.consume()
            // Right or down drags grow the window, and left or up drags shrink it; at density 2.0,
            // a drag of (10, -4) px adds 5.dp of width and removes 2.dp of height.
            windowWidth.value += with(density) { dragAmount.x.toDp() }
            windowHeight.value += with(density) { dragAmount.y.toDp() }
        }
    }

}
