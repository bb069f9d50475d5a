/*
 * Requests camera permission through the current MainActivity on the main dispatcher and returns
 * the (granted, message) pair. If there is no live activity, it returns false with a message
 * instead.
 */
package cc.axyz.obrolio.mcp.board

import cc.obrolio.MainActivity
import cc.obrolio.requestPermissionSuspend
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun cameraPermissionCoroutine(): Pair<Boolean, String> {
    val activity = MainActivity.activityRef.get()
    return if (activity == null) {
        false to "Activity reference is null"
    } else {
        withContext(Dispatchers.Main) {
            @Suppress("UNCHECKED_CAST")
            requestPermissionSuspend(activity, "📷 MCP 请求相机权限") as Pair<Boolean, String>
        }
    }
}
