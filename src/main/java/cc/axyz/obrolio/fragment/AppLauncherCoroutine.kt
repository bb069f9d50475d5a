/*
 * Turns the callback-based permission request into a suspend call that returns a granted flag and
 * a message.
 */
package cc.axyz.obrolio.fragment

import cc.obrolio.PermissionResultCallback
import cc.axyz.obrolio.activity.SettingsActivity
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

// 通过 SettingsActivity 的权限助手请求读取已安装应用列表的权限
internal suspend fun AppLauncherCoroutine(fragment: IotDeviceListFragment): Pair<Boolean, String> {
    return suspendCancellableCoroutine<Any?> { cont ->
        val activity = fragment.activity
        if (activity is SettingsActivity) {
            // The coroutine resumes only through this callback.
            activity.permissionHelper.requestQueryPackagesPermission(activity, PermissionResultCallback(cont, 3))
        } else {
            // A fragment hosted by any other activity gets an immediate denial with an empty
            // message, so it does not stay suspended.
            cont.resume(Pair(false, ""))
        }
    } as Pair<Boolean, String>
}
