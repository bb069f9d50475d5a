/*
 * Starts the launcher's API activity. If no activity can handle it, the call shows a short toast
 * instead of throwing.
 */
package cc.obrolio

import android.content.ActivityNotFoundException
import android.widget.Toast

suspend fun termuxApiLaunchSuspend(activity: MainActivity): Unit = try {
    activity.termuxApiLauncher.launchTermuxApi()
} catch (e: ActivityNotFoundException) {
    Toast.makeText(activity, "未安装小智:API", Toast.LENGTH_SHORT).show()
}
