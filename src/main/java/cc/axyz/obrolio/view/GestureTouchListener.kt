/*
 * Forwards a floating window's touch events to the shared GestureRecorder and fires the window's
 * action on taps. Timing uses the window's lastTapTime and a 500 ms limit; which branch fires
 * depends on the window's gestureType.
 */
package cc.axyz.obrolio.view

import android.view.MotionEvent
import android.view.View

class GestureTouchListener(val thisFloatingWindow: FloatingWindow) : View.OnTouchListener {

  override fun onTouch(v: View?, event: MotionEvent): Boolean {
    return when (event.action) {
      MotionEvent.ACTION_DOWN -> {
        GestureRecorder.getInstance().onTouchDown(event.x, event.y)
        // Double tap: a down within 500 ms of the stored tap time fires the action; otherwise this
        // down's time is stored as the new reference. The time is not updated after firing.
        if (System.currentTimeMillis() - thisFloatingWindow.lastTapTime < 500 && thisFloatingWindow.gestureType == GestureType.DoubleTap) {
          thisFloatingWindow.performAction()
        } else {
          thisFloatingWindow.lastTapTime = System.currentTimeMillis()
        }
        // Returning true for the down is what makes the view deliver the following move and up
        // events.
        true
      }
      MotionEvent.ACTION_MOVE -> {
        GestureRecorder.getInstance().onTouchMove(event.x, event.y)
        true
      }
      MotionEvent.ACTION_UP -> {
        GestureRecorder.getInstance().onTouchUp(event.x, event.y)
        v?.performClick()
        // Single tap: with SingleTap the down branch always stores the time, so an up 300 ms after
        // its down fires the action and one after 600 ms does not.
        if (System.currentTimeMillis() - thisFloatingWindow.lastTapTime < 500 && thisFloatingWindow.gestureType == GestureType.SingleTap) {
           thisFloatingWindow.performAction()
        }
        true
      }
      else -> false
    }
  }
}
