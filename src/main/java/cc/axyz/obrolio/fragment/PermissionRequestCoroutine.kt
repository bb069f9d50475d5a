package cc.axyz.obrolio.fragment

import cc.obrolio.PermissionResultCallback
import cc.axyz.obrolio.activity.SettingsActivity
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

// 通过 SettingsActivity 的权限助手请求权限
internal suspend fun IotDeviceListFragment.PermissionRequestCoroutine(): Pair<Boolean, String> {
    return suspendCancellableCoroutine<Any?> { cont ->
        if (activity !is SettingsActivity) {
            cont.resume(Pair(false, ""))
            return@suspendCancellableCoroutine
        }
        activity?.let {
            if (it is SettingsActivity) {
                // The coroutine resumes only through this callback.
                it.permissionHelper.requestOverlayPermission(it, PermissionResultCallback(cont, 4))
            }
        }
    } as Pair<Boolean, String>
}
