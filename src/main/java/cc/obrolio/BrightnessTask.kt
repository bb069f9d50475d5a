/*
 * Sets the activity window's screen brightness when run, reassigning the attributes so the change
 * applies.
 */
package cc.obrolio

/**
 * 屏幕亮度设置任务
 */
class BrightnessTask(private val activity: MainActivity,private val brightness: Float) : Runnable {
    override fun run() {
        activity.window.attributes.apply {
            screenBrightness = brightness
        }.also { activity.window.attributes = it }
    }
}
