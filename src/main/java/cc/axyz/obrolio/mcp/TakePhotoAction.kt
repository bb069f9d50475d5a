/*
 * Takes a photo through FloatingCameraService, then asks explainImageCoroutine about it, blocking
 * the calling thread throughout. The two sides are linked by static state: mcpBoard holds the
 * setter the service uses to deliver the image, and cameraLock is the semaphore whose permit ends
 * the wait. The order is: clear the old file, drain permits, install the setter, start the
 * service, wait up to five seconds, then remove the setter.
 */
package cc.axyz.obrolio.mcp

import android.content.Intent
import androidx.camera.core.CameraSelector
import cc.obrolio.ObroLioApplication
import cc.axyz.obrolio.mcp.board.PermissionChecker
import cc.axyz.obrolio.mcp.board.explainImageCoroutine
import cc.axyz.obrolio.mcp.board.ImageFileSetterLambda
import cc.axyz.obrolio.service.FloatingCameraService
import kotlinx.coroutines.runBlocking
import java.util.concurrent.TimeUnit

class TakePhotoAction (private val snapper: PermissionChecker): (PropertySet) -> McpValue {
    override fun invoke(properties: PropertySet): McpValue {
        val useBackCamera = properties.getProperty("back_camera").getValue<Boolean>()
        val (permitted, permissionError) = PermissionChecker.checkPermissions()
        val (isSuccess, error) = if (permitted) {
            // Cleared so that a file from an earlier capture can't pass for this one.
            snapper.file = null
            val previous = FloatingCameraService.mcpBoard
            val imageSetter = ImageFileSetterLambda(snapper)
            if(FloatingCameraService.instanceRef.get() == null) {
                FloatingCameraService.cameraSelector = if (useBackCamera) CameraSelector.DEFAULT_BACK_CAMERA else CameraSelector.DEFAULT_FRONT_CAMERA
            }
            // Drain stale permits so the wait below only sees this capture
            while (FloatingCameraService.cameraLock.availablePermits() > 0) {
                // Non-blocking: takes a permit only if one is free, so the loop ends once the
                // count reaches zero.
                FloatingCameraService.cameraLock.tryAcquire()
            }
            // Installed before the service starts so the capture can reach this caller's setter.
            FloatingCameraService.mcpBoard = imageSetter
            val context = ObroLioApplication.instance.get()!!
            val intent = Intent(context, FloatingCameraService::class.java).apply {
                putExtra("action", "take_photo")
                putExtra("backCamera", useBackCamera)
            }
            context.startService(intent)
            // Blocks for up to five seconds. A permit alone does not prove a file was stored, so
            // the file is checked again below.
            val success = FloatingCameraService.cameraLock.tryAcquire(5, TimeUnit.SECONDS)
            // Cleared on both success and timeout.
            FloatingCameraService.mcpBoard = null
            if (success) {
                Pair(true, null)
            } else {
                Pair(false, "Timeout waiting for camera service")
            }
        } else {
            Pair(false, permissionError)
        }
        if (!isSuccess) {
            return StringValue("""{"success": false, "message": "Failed to capture photo, error: $error"}""")
        }
        // "question" is read only after a successful capture.
        val question = properties.getProperty("question").getValue<String>()
        val file = snapper.file?.path
        // Throws if the permit came without a file being set.
        val photoFile = snapper.file ?: throw IllegalStateException("未捕获照片")
        // runBlocking holds the invoking thread until the image explanation finishes.
        val picResult = runBlocking { explainImageCoroutine(snapper, question, photoFile) }
        return StringValue(picResult)
    }
}
