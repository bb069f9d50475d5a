/*
 * Asks FloatingCameraService to open the front or back camera, based on the "back_camera"
 * property, after PermissionChecker reports the needed permissions. The service is started with an
 * "open_camera" intent whose extras carry the camera choice. The reply is a JSON-shaped string,
 * and on failure it includes the permission error text.
 */
package cc.axyz.obrolio.mcp

import android.content.Intent
import androidx.camera.core.CameraSelector
import cc.obrolio.ObroLioApplication
import cc.axyz.obrolio.mcp.board.PermissionChecker
import cc.axyz.obrolio.service.FloatingCameraService

class OpenCameraAction(private val snapper: PermissionChecker): (PropertySet) -> McpValue {
    override fun invoke(properties: PropertySet): McpValue {
        val useBackCamera = properties.getProperty("back_camera").getValue<Boolean>()
        val (permitted, permissionError) = PermissionChecker.checkPermissions()
        val (isSuccess, error) = if (permitted) {
            // The static selector changes only when no service instance exists; a running instance
            // sees the choice only through the "backCamera" extra.
            if(FloatingCameraService.instanceRef.get() == null) {
                FloatingCameraService.cameraSelector = if (useBackCamera) CameraSelector.DEFAULT_BACK_CAMERA else CameraSelector.DEFAULT_FRONT_CAMERA
            }
            val context = ObroLioApplication.instance.get()!!
            val intent = Intent(context, FloatingCameraService::class.java).apply {
                putExtra("action", "open_camera")
                putExtra("backCamera", useBackCamera)
            }
            // startService returns without waiting for the camera, so success here means only that
            // the start request was sent.
            context.startService(intent)
            Pair(true, null)
        } else {
            // The checker's error text is placed into the failure message below.
            Pair(false, permissionError)
        }
        if (!isSuccess) {
            return StringValue("""{"success": false, "message": "Failed to open camera, error: $error"}""")
        }
        return StringValue("""{"success": true}""")
    }
}
