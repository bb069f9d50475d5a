/*
 * Asks for overlay permission by showing a short toast on the main thread, then running
 * checkPermissionSuspend against the current MainActivity, also on the main thread. It returns
 * that result as a granted flag plus an optional message.
 */
package cc.axyz.obrolio.mcp.board

import android.widget.Toast
import cc.obrolio.checkPermissionSuspend
import cc.obrolio.MainActivity
import cc.obrolio.ObroLioApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun overlayPermissionFlow(application: ObroLioApplication): Pair<Boolean, String?> {
    withContext(Dispatchers.Main) {
        Toast.makeText(application, "请授予悬浮窗权限", Toast.LENGTH_SHORT).show()
    }
    // When activityRef yields null, no check runs and (false, reason) is returned, though the
    // toast has already been shown.
    val activity = MainActivity.activityRef.get() ?: return Pair(false, "Activity reference is null")
    return withContext(Dispatchers.Main) {
        @Suppress("UNCHECKED_CAST")
        checkPermissionSuspend(activity) as Pair<Boolean, String?>
    }
}
