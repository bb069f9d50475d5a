/*
 * Routes each AvatarImagePicker launcher result by kind: 0 is the gallery pick, 1 and 2 are crop
 * results, and anything else is a GetContent Uri. A pick goes to cropImage when cropEnabled is set
 * and is otherwise compressed straight into fileName. Failures and cancellations report an empty
 * path with Uri.EMPTY, and a null GetContent Uri is ignored.
 */
package cc.axyz.obrolio.tools

import android.app.Activity
import android.net.Uri
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import cc.axyz.obrolio.utils.Utils
import java.io.File

internal class ImagePickerResultCallback<T>(
    private val owner: AvatarImagePicker,
    private val kind: Int,
) : ActivityResultCallback<T> {
    override fun onActivityResult(
        result: T,
    ) {
        when (kind) {
            0 -> if ((result as ActivityResult).resultCode == Activity.RESULT_OK) {
                val sourceUri = result.data?.data ?: return
                if (owner.cropEnabled) owner.cropImage(sourceUri)
                else try {
                    val outputFile = File(owner.fileName)
                    val imageUri = Utils.compressImageToUri(owner.activity, sourceUri, outputFile)
                    owner.callback?.invoke(outputFile.path, imageUri)
                } catch (e: Exception) {
                    e.printStackTrace()
                    owner.callback?.invoke("", Uri.EMPTY)
                }
            } else owner.callback?.invoke("", Uri.EMPTY)
            1, 2 -> {
                if ((result as ActivityResult).resultCode == Activity.RESULT_OK) owner.outputUri?.let {
                    owner.callback?.invoke(owner.fileName, it)
                }
                else owner.callback?.invoke("", Uri.EMPTY)
                // Cleared after any crop result so a later result cannot reach a stale callback;
                // an OK result with no outputUri clears it without calling it.
                owner.callback = null
            }
            else -> {
                val uri = result as Uri?
                if (uri != null) owner.cropImage(uri)
            }
        }
    }
}
