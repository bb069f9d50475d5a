/*
 * Holds the camera permission and capture launchers plus captureUri, the FileProvider Uri the
 * camera writes into. Launching permissionLauncher starts the chain: CameraResultCallback kind 0
 * creates the raw file, stores captureUri and launches captureLauncher, whose kind 1 result
 * compresses that photo.
 */
package cc.axyz.obrolio.tools

import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import cc.obrolio.MainActivity
import cc.obrolio.MainActivityCallbacks
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CameraCapture(
    val activity: MainActivity,
    val callback: MainActivityCallbacks
) {
    var captureUri: Uri? = null

    // 注册相机权限和拍照启动器 (the permission launcher is kept: the camera button launches it)
    val permissionLauncher: ActivityResultLauncher<String> =
        activity.registerForActivityResult(
            ActivityResultContracts.RequestPermission(),
            CameraResultCallback(this, 0)
        )

    val captureLauncher: ActivityResultLauncher<Intent> = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        CameraResultCallback(this, 1)
    )

    companion object {
        fun createImageFile(activity: MainActivity, prefix: String): File {
            // 创建唯一的时间戳文件名
            val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            // createTempFile appends its own unique part after this prefix, so two captures in the
            // same second still get distinct files under externalCacheDir/camera_temp.
            val imageName = "$prefix${timeStamp}_"
            // 获取保存目录
            val storageDir = File(activity.externalCacheDir, "camera_temp")
            if (!storageDir.exists()) storageDir.mkdirs()
            // 创建文件
            return File.createTempFile(imageName, ".jpg", storageDir)
        }
    }
}
