/*
 * Suspends until the overlay permission request through SettingsActivity's permission helper
 * resumes the coroutine via PermissionResultCallback. Without a SettingsActivity host, it resumes
 * immediately with (false, "").
 */
package cc.axyz.obrolio.fragment

import cc.obrolio.PermissionResultCallback
import cc.axyz.obrolio.activity.SettingsActivity
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

// 通过 SettingsActivity 的权限助手请求权限
internal suspend fun IotDeviceListFragment.PermissionRequestCoroutine(): Pair<Boolean, String> {
    return suspendCancellableCoroutine<Any?> { cont ->
        val activity = activity
        if (activity is SettingsActivity) {
            activity.permissionHelper.requestOverlayPermission(activity, PermissionResultCallback(cont, 4))
        } else {
            cont.resume(Pair(false, ""))
        }
    } as Pair<Boolean, String>
}
