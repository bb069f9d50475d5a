/*
 * Converts the window size state from dp to whole pixels using the receiver Density and passes it
 * to a size callback.
 */
package cc.axyz.obrolio.service

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import kotlin.math.roundToInt

/** Report current window size to callback */
private inline fun Density.notifyWindowSize(
  onSizeChanged: (Int, Int) -> Unit,
  windowWidth: MutableState<Dp>,
  windowHeight: MutableState<Dp>,
) {
  // At density 2.5, a width of 100.3 dp becomes 250.75 px, which rounds to 251.
  onSizeChanged(windowWidth.value.toPx().roundToInt(), windowHeight.value.toPx().roundToInt())
}
