package live2d

import android.view.MotionEvent

/**
 * Passes a touch to [GestureRecorder] on the GL thread; x and y were read on the UI thread.
 */
class DownloadResourcesLambda(private val event: MotionEvent, private val x: Float, private val y: Float) : Runnable {
    private val action = event.action

    override fun run() {
        when (action) {
            MotionEvent.ACTION_DOWN -> GestureRecorder.getInstance().onTouchDown(x, y)
            MotionEvent.ACTION_UP -> GestureRecorder.getInstance().onTouchUp(x, y)
            MotionEvent.ACTION_MOVE -> GestureRecorder.getInstance().onTouchMove(x, y)
        }
    }
}
