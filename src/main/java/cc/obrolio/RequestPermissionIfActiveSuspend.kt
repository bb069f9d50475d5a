/*
 * Asks for the location permission only if the continuation is still active. The reason is set on
 * the helper around the request and then reset, and the caller suspends until the mode 2 callback
 * resumes with true or false.
 */
package cc.obrolio

import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun requestPermissionIfActiveSuspend(activity: MainActivity, reason: String): Any? = suspendCancellableCoroutine { continuation ->
    if (continuation.isActive) {
        activity.permissionHelper.message = reason
        PermissionHelper.requestPermissions(activity.permissionHelper, arrayOf(AppPermissions.locationPermission), PermissionResultCallback(continuation, 2))
        activity.permissionHelper.message = ""
    }
}
