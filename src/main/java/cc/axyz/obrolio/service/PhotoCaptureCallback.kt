/*
 * Reports the result of a CameraX photo save. A failure is logged and shown in a toast. A success
 * is shown in a toast, the file is handed to the shared mcpBoard callback if one is set, and
 * cameraLock is released.
 */
package cc.axyz.obrolio.service

import android.util.Log
import android.widget.Toast
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.core.content.ContextCompat
import java.io.File

class PhotoCaptureCallback(
  private val service: FloatingCameraService,
  private val file: File,
) : ImageCapture.OnImageSavedCallback {
  override fun onError(exc: ImageCaptureException) {
    Log.e("FloatingCameraService", "Photo capture failed: ${exc.message}", exc)
    // Toasts are posted to the main executor because this callback's executor need not be the main
    // thread.
    ContextCompat.getMainExecutor(service).execute {
      Toast.makeText(service, "拍照失败: ${exc.message}", Toast.LENGTH_SHORT).show()
    }
  }

  override fun onImageSaved(output: ImageCapture.OutputFileResults) {
    ContextCompat.getMainExecutor(service).execute {
      Toast.makeText(service, "照片已保存", Toast.LENGTH_SHORT).show()
    }

    FloatingCameraService.mcpBoard?.invoke(file)
    FloatingCameraService.cameraLock.release()
  }
}
