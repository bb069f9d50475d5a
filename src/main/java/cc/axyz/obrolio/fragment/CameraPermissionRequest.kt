/*
 * Suspends the calling coroutine until a camera permission request made through SettingsActivity's
 * permission helper reports back through PermissionResultCallback, then returns the Pair it
 * resumed with. If the fragment is not hosted by a SettingsActivity, it resumes at once with
 * (false, "").
 */
package cc.axyz.obrolio.fragment

import cc.obrolio.AppPermissions
import cc.obrolio.PermissionHelper
import cc.obrolio.PermissionResultCallback
import cc.axyz.obrolio.activity.SettingsActivity
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * 检查并请求相机权限
 */
internal suspend fun IotDeviceListFragment.CameraPermissionRequest(): Pair<Boolean, String> {
    return suspendCancellableCoroutine<Any?> { continuation ->
        val activity = activity
        if (activity is SettingsActivity) {
            activity.permissionHelper.apply {
                message = "📷 图像识别"
                // The helper's message is set only around this request call and is reset to empty
                // as soon as the call returns.
                PermissionHelper.requestPermissions(this, arrayOf(AppPermissions.cameraPermission), PermissionResultCallback(continuation, 3))
                message = ""
            }
        } else {
            continuation.resume(Pair(false, ""))
        }
    } as Pair<Boolean, String>
}
