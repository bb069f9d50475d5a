package cc.axyz.obrolio.fragment

import cc.obrolio.PermissionResultCallback
import cc.axyz.obrolio.activity.SettingsActivity
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

// 通过 SettingsActivity 的权限助手请求读取已安装应用列表的权限
internal suspend fun AppLauncherCoroutine(fragment: IotDeviceListFragment): Pair<Boolean, String> {
    return suspendCancellableCoroutine<Any?> { cont ->
        if (fragment.activity !is SettingsActivity) {
            cont.resume(Pair(false, ""))
            return@suspendCancellableCoroutine
        }
        fragment.activity?.let {
            if (it is SettingsActivity) {
                // The coroutine resumes only through this callback.
                it.permissionHelper.requestQueryPackagesPermission(it, PermissionResultCallback(cont, 3))
            }
        }
    } as Pair<Boolean, String>
}
