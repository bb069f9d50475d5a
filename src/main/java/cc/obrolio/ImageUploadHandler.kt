/*
 * Uploads a processed image off the main thread, then either posts it to the chat or shows the
 * error in a toast. On success the chat gets a markdown image message with the current time, and
 * the link is stored as the voice controller's pending text before the list is redrawn. The inner
 * task turns any exception into a failed UploadResponse, so upload errors reach the toast instead
 * of being thrown.
 */
package cc.obrolio

import android.widget.Toast
import cc.axyz.obrolio.rpc.model.Message
import cc.axyz.obrolio.utils.FileUtils
import cc.axyz.obrolio.utils.UploadResponse
import com.google.common.util.concurrent.w_2
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ImageUploadHandler(
    private val activity: MainActivity, private val processedImageFile: File
) {
    suspend fun run(){
        // Only the upload runs on the IO dispatcher; the message, toast and refresh that follow
        // run back on the caller's dispatcher.
        val uploadResponse = withContext(Dispatchers.IO) {
            ImageUploadTask(processedImageFile).run()
        }
        if (uploadResponse.success) {
            val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val formattedDate = formatter.format(Date())
            val fileName = uploadResponse.fileName // 提取实际图片名字
            val image = FileUtils.UPLOAD_URL
            // The link is the upload address plus the file name from the response.
            val url = "$image$fileName"
            // 添加消息到聊天界面
            Message.addMessageRobot("![image]($url)\n\n$formattedDate")
            // The same link that appears in the chat message is handed to the voice controller.
            w_2.voiceController().pendingText = url
            activity.refreshRecyclerView()
        } else {
            Toast.makeText(activity, "图片上传失败: ${uploadResponse.message}", Toast.LENGTH_SHORT).show()
        }
    }


    private class ImageUploadTask(
        private val processedImageFile: File
    ) {
        fun run(): UploadResponse {
            return try {
                // The remote name comes from a new random UUID, not from the local file's name.
                val fileName = UUID.randomUUID().toString() + ".jpeg"
                FileUtils.uploadFile(processedImageFile.path, fileName)
            } catch (e: Exception) {
                // An exception with no message falls back to a fixed text, so the toast always has
                // something to show.
                UploadResponse(message = e.message ?: "未知错误", fileName = null, success = false)
            }
        }
    }
}
