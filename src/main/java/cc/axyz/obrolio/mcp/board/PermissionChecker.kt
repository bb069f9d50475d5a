/*
 * Checks the camera permission and then the overlay permission. For each one that is missing, it
 * blocks on that permission's request flow and stops at the first flow whose result is false. Both
 * grant states are read once, before any request runs. The companion's checkPermissions returns a
 * granted flag with an optional message, e.g. (false, "Activity reference is null") when the
 * overlay flow finds no activity.
 */
package cc.axyz.obrolio.mcp.board

import android.Manifest
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.core.content.ContextCompat
import cc.obrolio.ObroLioApplication
import cc.axyz.obrolio.tools.ExplainSettings
import kotlinx.coroutines.runBlocking
import java.io.File

class PermissionChecker : BoardMarkerP {
    var file: File? = null
    val helper = ExplainSettings()

    companion object {
        /**
         * 检查应用所需的所有权限，包括相机权限和悬浮窗权限
         * @return 返回Pair，包含布尔值表示是否所有权限都已授予，以及可能的提示信息
         */
        fun checkPermissions(): Pair<Boolean, String?> {
            // A null from instance.get() throws NullPointerException here.
            val context = ObroLioApplication.instance.get()!!
            val cameraPermission = ContextCompat.checkSelfPermission(
                context, Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED

            val overlayPermission = Settings.canDrawOverlays(context)

            // 优先检查相机权限
            if (!cameraPermission) {
                val cameraResult = runBlocking { cameraPermissionCoroutine() }
                if (!cameraResult.first) {
                    // After a failed camera request, the overlay step is never attempted.
                    return cameraResult
                }
            }

            // 再检查悬浮窗权限
            if (!overlayPermission) {
                val overlayResult = runBlocking { overlayPermissionFlow(context) }
                if (!overlayResult.first) {
                    return overlayResult
                }
            }

            // Reached when both permissions were already granted or each request flow reported
            // success.
            return Pair(true, null)
        }
    }
}
