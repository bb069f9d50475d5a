/*
 * Accessibility service that tells short presses of volume-down from long presses. Key down posts
 * a delayed runnable on the main-looper handler, and key up cancels it and reads
 * longPressTriggered. A long press gives a brief vibration and a short press lowers the volume,
 * and both are consumed. onServiceConnected requests key filtering, fetches audioManager and sets
 * serviceActive, which onInterrupt and onDestroy clear.
 */
package cc.axyz.obrolio.service

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import android.widget.Toast
import androidx.camera.core.impl.d_2
import cc.axyz.obrolio.utils.Utils

class MyAccessibilityService : AccessibilityService() {

    /**
     * Assigned only in onServiceConnected, and reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var audioManager: AudioManager
    /**
     * Bound to the main looper, so the long-press runnable runs on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val longPressRunnable = d_2(this, 17)
    /**
     * Shared with the delayed runnable. It is reset on each key down and after a long press is
     * handled, so one gesture's state cannot carry into the next.
     */
    @Volatile
    var longPressTriggered = false

    companion object {
        /**
         * Process-wide flag that other code can read to learn whether this service is currently
         * connected.
         */
        @Volatile
        var serviceActive = false
    }

    override fun onKeyEvent(event: KeyEvent): Boolean {
        val keyCodeStr = KeyEvent.keyCodeToString(event.keyCode)
        val action = event.action
        val flags = event.flags
        val repeat = event.repeatCount
        val isLongPress = event.isLongPress

        when (event.keyCode) {
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                when (event.action) {
                    KeyEvent.ACTION_DOWN -> {
                        longPressTriggered = false // Reset for this new potential gesture
                        // The runnable marks a long press if the key is still held when it fires
                        handler.postDelayed(longPressRunnable, 300)
                        return true // Consume event
                    }

                    KeyEvent.ACTION_UP -> {
                        // Removing the pending runnable keeps it from firing after the key is
                        // released.
                        handler.removeCallbacks(longPressRunnable)

                        if (longPressTriggered) {
                            longPressTriggered = false // Reset flag
                            Utils.vibrate(this@MyAccessibilityService, 10L)
                        } else {
                            // Short press: lower the volume as the key normally would
                            audioManager.adjustVolume(AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI)
                        }
                        return true // Consume event
                    }
                }
            }
        }
        // Other keys, and volume-down actions other than down or up, fall through to the default
        // handling, which does not consume them.
        return super.onKeyEvent(event)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        Toast.makeText(this, "按键唤醒已打开", Toast.LENGTH_SHORT).show()
        serviceInfo = AccessibilityServiceInfo().apply {
            feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC
            // This flag is what makes the system deliver key events to onKeyEvent.
            flags = AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS
        }
        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        serviceActive = true
    }

    override fun onInterrupt() {
        Log.w("MyAccessibilityService", "Accessibility Service Interrupted")
        Toast.makeText(this, "按键唤醒已中断", Toast.LENGTH_SHORT).show()
        // Interrupt also clears serviceActive, so the flag reads false even if onDestroy has not
        // run.
        serviceActive = false
    }

    override fun onDestroy() {
        super.onDestroy()
        Toast.makeText(this, "按键唤醒已关闭", Toast.LENGTH_SHORT).show()
        serviceActive = false
    }
}
