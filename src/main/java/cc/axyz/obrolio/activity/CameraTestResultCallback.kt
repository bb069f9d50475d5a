/*
 * Routes an activity result back into CameraTestActivity: request type 0 carries the camera
 * permission answer, and any other type is taken as the return from the overlay settings screen.
 */
package cc.axyz.obrolio.activity

import android.provider.Settings
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback

class CameraTestResultCallback(
    private val activity: CameraTestActivity,
    private val requestType: Int
) : ActivityResultCallback<Any> {
    
    override fun onActivityResult(result: Any) {
        when (requestType) {
            0 -> {
                // Type 0 expects a Boolean result, and only a granted camera moves on to the
                // overlay check.
                val cameraGranted = result as Boolean
                activity.cameraGranted.value = cameraGranted
                if (cameraGranted) {
                    activity.isOverlayGranted()
                }
            }
            else -> {
                val activityResult = result as ActivityResult
                // The overlay flag is read fresh from the system, not from the returned result.
                activity.overlayGranted.value = Settings.canDrawOverlays(activity)
                if (!activity.isOverlayGranted() || !activity.cameraGranted.value) {
                    activity.isOverlayGranted()
                }
            }
        }
    }
}
