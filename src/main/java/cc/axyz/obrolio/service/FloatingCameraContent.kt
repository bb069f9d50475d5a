/*
 * Builds the floating camera window from the service's layout params and preview, and routes drag,
 * resize and button actions back to the service.
 */
package cc.axyz.obrolio.service

import androidx.compose.runtime.Composable
import kotlin.math.roundToInt

@Composable
internal fun FloatingCameraContent(service: FloatingCameraService) {
  FloatingWindowContent(
    service.layoutParams.width,
    service.layoutParams.height,
    service.previewView,
    { dragAmountX, dragAmountY ->
      val lp = service.layoutParams
      // Rounded deltas add up across events, so a 2.6 px drag moves the window by 3.
      lp.x += dragAmountX.roundToInt()
      lp.y += dragAmountY.roundToInt()
      service.windowManager.updateViewLayout(service.composeViewContainer, lp)
    },
    { newWidth, newHeight ->
      val lp = service.layoutParams
      // Sizes are kept at 500 or more, so a resize to 320 by 800 becomes 500 by 800.
      lp.width = newWidth.coerceAtLeast(500)
      lp.height = newHeight.coerceAtLeast(500)
      service.windowManager.updateViewLayout(service.composeViewContainer, lp)
    },
    { service.toggleCamera() },
    { service.takePhoto() },
    { service.stopSelf() },
  )
}
