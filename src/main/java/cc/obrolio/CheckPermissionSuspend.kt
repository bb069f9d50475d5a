/*
 * Suspends until the overlay-permission request answers, resuming with the mode 1
 * PermissionResultCallback result: a Pair of success flag and message.
 */
package cc.obrolio

import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun checkPermissionSuspend(activity: MainActivity): Any? = suspendCancellableCoroutine { continuation ->
    activity.permissionHelper.requestOverlayPermission(activity, PermissionResultCallback(continuation, 1))
}
