/*
 * Lets an activity pick an image, optionally crop it with UCrop into an app file, and report the
 * result through callback. pickImage stores the file name and callback, then opens a gallery
 * picker or the system content chooser. ImagePickerResultCallback hands the picked Uri to
 * cropImage, and the crop result returns through cropLauncher. fileName, outputUri and callback
 * are the state shared across these steps.
 */
package cc.axyz.obrolio.tools

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import com.yalantis.ucrop.UCrop
import java.io.File

/**
 * Every launcher is registered in the constructor, and registerForActivityResult must run before
 * the activity reaches STARTED, so create this picker while the activity is being created.
 */
class AvatarImagePicker(val activity: ComponentActivity) {
    /**
     * Either a bare name, stored as filesDir/avatar/name.jpg, or a path when it contains a slash;
     * cropImage replaces it with the resolved full path.
     */
    var fileName = ""
    var callback: ((String, Uri) -> Unit)? = null
    var outputUri: Uri? = null
    /**
     * Passed to UCrop as the height against a width of 1, so 2f asks for a crop twice as tall as
     * it is wide.
     */
    var aspectRatio = 1f;
    var maxWidth = 128
    var maxHeight = 128

    var cropEnabled = false

    val pickLauncher: ActivityResultLauncher<Intent> = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        ImagePickerResultCallback(this, 0)
    )

    init {
        activity.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
            ImagePickerResultCallback(this, 1)
        )
    }

    val cropLauncher: ActivityResultLauncher<Intent> = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        ImagePickerResultCallback(this, 2)
    )
    val contentLauncher: ActivityResultLauncher<String> = activity.registerForActivityResult(
        ActivityResultContracts.GetContent(),
        ImagePickerResultCallback(this, 3)
    )

    fun cropImage(sourceUri: Uri) {
        val context = activity
        try {
            // 确保文件名不为空
            if (fileName.isEmpty()) fileName = "cropped_${System.currentTimeMillis()}"
            // 创建目标文件
            val file = if (fileName.contains("/")) {
                File(fileName).apply {
                    if (!exists()) {
                        parentFile?.mkdirs()
                        createNewFile()
                    }
                }
            } else File(context.filesDir, "avatar/$fileName.jpg").apply {
                if (!exists()) {
                    parentFile?.mkdirs()
                    createNewFile()
                }
            }
            // From here on fileName is the full path, which both the fallback copy and the crop
            // result handler use.
            fileName = file.path
            // 创建输出URI
            val fileUri = FileProvider.getUriForFile(
                context,
                "cc.axyz.obrolio.fileprovider",
                file
            )
            outputUri = fileUri
            // 启动UCrop裁剪
            if (fileUri != null) {
                val uCrop = UCrop.of(sourceUri, fileUri)
                    .withAspectRatio(1f, aspectRatio)
                    .withMaxResultSize(maxWidth, maxHeight)

                // 设置裁剪选项
                val options = UCrop.Options().apply {
                    setShowCropGrid(true)
                }
                val intent = uCrop.withOptions(options).getIntent(context)
                cropLauncher.launch(intent)
            }
        } catch (e: Exception) {
            // If any step fails, such as FileProvider rejecting a path outside its configured
            // roots, the uncropped source is copied byte for byte into fileName and reported with
            // the original Uri.
            File(fileName).outputStream().use { output ->
                activity.contentResolver.openInputStream(sourceUri)?.use { input ->
                    input.copyTo(output)
                }
            }
            callback?.invoke(fileName, sourceUri)
        }
    }

    companion object {
        fun pickImage(picker: AvatarImagePicker, fileName: String, callback: (name: String, uri: Uri) -> Unit) {
            picker.fileName = fileName
            picker.cropEnabled = true
            picker.callback = callback
            val intent = Intent(Intent.ACTION_PICK).apply {
                type = "image/*"
                putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/jpeg", "image/png"))
                flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
            if (intent.resolveActivity(picker.activity.packageManager) != null) {
                // 如果有支持的相册应用，直接使用
                picker.pickLauncher.launch(intent)
            } else {
                // 否则使用系统默认的内容选择器
                picker.contentLauncher.launch("image/*")
            }
        }
    }
}
