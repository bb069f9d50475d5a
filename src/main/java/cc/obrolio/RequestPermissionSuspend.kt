/*
 * Requests the camera permission with reason set on the helper's message just around the call. The
 * caller suspends until the mode 0 callback resumes with a Pair result.
 */
package cc.obrolio

import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun requestPermissionSuspend(
    activity: MainActivity,
    reason: String
): Any? = suspendCancellableCoroutine { continuation ->
    activity.permissionHelper.message = reason
    PermissionHelper.requestPermissions(activity.permissionHelper, arrayOf(AppPermissions.cameraPermission), PermissionResultCallback(continuation, 0))
    activity.permissionHelper.message = ""
}
