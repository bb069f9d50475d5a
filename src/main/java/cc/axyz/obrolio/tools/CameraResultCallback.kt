/*
 * Handles the two camera results for CameraCapture: kind 0 is the permission answer as a Boolean,
 * any other kind is the capture ActivityResult. A granted permission leads to a new raw_ file
 * whose Uri is saved in captureUri and handed to the camera; a successful capture compresses that
 * file into a processed_ file and passes it to onImageProcessed. Failures go to showError, while
 * denial and cancellation only show a toast.
 */
package cc.axyz.obrolio.tools

import android.app.Activity
import android.content.Intent
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.core.content.FileProvider
import cc.axyz.obrolio.utils.Utils
import java.io.IOException

internal class CameraResultCallback<T>(
    private val owner: CameraCapture,
    private val kind: Int,
) : ActivityResultCallback<T> {
    override fun onActivityResult(
        result: T,
    ) {
        when (kind) {
            0 -> {
                if (result as Boolean) {
                    // 检查是否有相机应用
                    val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    // Launching an intent that no activity handles throws, so the user gets an
                    // error message instead.
                    if (takePictureIntent.resolveActivity(owner.activity.packageManager) != null) {
                        // 创建图片文件
                        val photoFile = try {
                            CameraCapture.createImageFile(owner.activity, "raw_")
                        } catch (e: IOException) {
                            e.printStackTrace()
                            owner.callback.showError("创建图片文件失败: ${e.message}")
                            return
                        }

                        // 获取文件URI
                        val photoUri = FileProvider.getUriForFile(
                            owner.activity,
                            "${owner.activity.applicationContext.packageName}.fileprovider",
                            photoFile
                        )
                        // Stored before launch so the capture result handler knows which file the
                        // camera wrote to.
                        owner.captureUri = photoUri
                        // 启动相机
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                        owner.captureLauncher.launch(takePictureIntent)
                    } else owner.callback.showError("没有找到相机应用")
                } else Toast.makeText(owner.callback.activity, "相机权限被拒绝", Toast.LENGTH_SHORT).show()
            }
            else -> {
                result as ActivityResult
                // The error branch covers an OK result with no stored captureUri; any other result
                // code, such as a cancelled capture, only shows a toast.
                if (result.resultCode == Activity.RESULT_OK) owner.captureUri?.let { uri ->
                    val context = owner.activity
                    try {
                        // 创建处理后的文件
                        val processedFile = CameraCapture.createImageFile(context, "processed_")
                        // 压缩图片
                        val compressedUri = Utils.compressImageToUri(context, uri, processedFile, 1080, 80)
                        owner.callback.onImageProcessed(compressedUri, processedFile)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        owner.callback.showError("处理照片失败: ${e.message}")
                    }
                } ?: owner.callback.showError("获取原始照片URI失败")
                else Toast.makeText(owner.callback.activity, "取消拍照", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
