/*
 * Feeds the down, move and up touch coordinates of a view to the shared GestureRecorder and
 * consumes those events. On release it also triggers the view's click, so click listeners and
 * accessibility still see a tap.
 */
package cc.obrolio

import android.view.MotionEvent
import android.view.View
import live2d.GestureRecorder

/**
 * 触摸事件转发器 —— 将 View 的触摸事件转发给 GestureRecorder。
 * 统一处理 ACTION_DOWN / ACTION_UP / ACTION_MOVE 三种事件，其余事件不消费。
 */
internal class TouchForwarder(private val mode: Int) : View.OnTouchListener {

    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        // Both branches handle events the same way, so mode does not change behaviour.
        when (mode) {
            0 -> { // ACTION_DOWN / ACTION_UP / ACTION_MOVE 统一入口
                when (event.action) {
                    // Consuming ACTION_DOWN is what makes the view receive the move and up events
                    // that follow.
                    MotionEvent.ACTION_DOWN -> {
                        GestureRecorder.getInstance().onTouchDown(event.x, event.y)
                        return true
                    }
                    MotionEvent.ACTION_UP -> {
                        GestureRecorder.getInstance().onTouchUp(event.x, event.y)
                        // Skipped when the view is null.
                        v?.let { it.performClick() }
                        return true
                    }
                    MotionEvent.ACTION_MOVE -> {
                        GestureRecorder.getInstance().onTouchMove(event.x, event.y)
                        return true
                    }
                }
            }
            else -> {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        GestureRecorder.getInstance().onTouchDown(event.x, event.y)
                        return true
                    }
                    MotionEvent.ACTION_UP -> {
                        GestureRecorder.getInstance().onTouchUp(event.x, event.y)
                        v?.let { it.performClick() }
                        return true
                    }
                    MotionEvent.ACTION_MOVE -> {
                        GestureRecorder.getInstance().onTouchMove(event.x, event.y)
                        return true
                    }
                }
            }
        }
        // Other actions, such as ACTION_CANCEL or secondary-pointer events, are not consumed and
        // not recorded.
        return false
    }
}
