/*
 * Drives press-and-hold voice input on a view. A press starts listening after the registration and
 * microphone permission checks, and lifting or cancelling stops it. During an active call, a press
 * only vibrates and a release leaves voice mode.
 */
package cc.obrolio

import android.view.MotionEvent
import android.view.View
import cc.axyz.obrolio.utils.Utils

/**
 * call to speech 长按事件监听器
 */
class RecordTouchListener(private val activity: MainActivity) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        val isConsumed = when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                if (activity.callActive) {
                    Utils.extractor.vibrate(activity, 30L)
                } else if (!activity.checkRegistered()) {
                    if (PermissionHelper.requestPermissions(activity.permissionHelper, arrayOf(AudioPermission.microphonePermission), null)) {
                        activity.setListening(true)
                    }
                }
                true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (activity.callActive) {
                    activity.setVoiceMode(false)
                } else {
                    activity.setListening(false)
                }
                v.performClick()
                true
            }
            else -> {
                // Other actions, such as moves, return false and are left to the view.
                false
            }
        }
        return isConsumed
    }
}
