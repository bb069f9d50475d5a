/*
 * Checks, in order, that an image-explain URL is set, that the image is an existing regular file,
 * and that the file is non-empty. The first failed check is logged and returned as a JSON failure
 * string. Otherwise ExplainPhotoTask runs and its result is returned.
 */
package cc.axyz.obrolio.mcp.board

import android.util.Log
import cc.axyz.obrolio.tools.ExplainPhotoTask
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun explainImageCoroutine(checker: PermissionChecker, question: String, image: File): String {
    val helper = checker.helper
    val path = image.path
    if (helper.url.isNullOrEmpty()) {
        Log.e("SscmaCameraHelper", "Image explain URL is not set")
        return "{\"success\": false, \"message\": \"Image explain URL is not set\"}"
    }

    // The File is rebuilt from the path, so it refers to the same file as image.
    val file = File(path)
    if (!file.exists() || !file.isFile) {
        Log.e("SscmaCameraHelper", "Image file not found or is not a file at path: $path")
        return "{\"success\": false, \"message\": \"Image file not found or is not a file at path: $path\"}"
    }

    if (file.length() == 0L) {
        Log.e("SscmaCameraHelper", "Image file is empty: $path")
        return "{\"success\": false, \"message\": \"Image file is empty\"}"
    }

    // The explain call runs on the IO dispatcher, so the caller's thread is not blocked while it
    // works.
    val task = withContext(Dispatchers.IO) {
        ExplainPhotoTask(question, file, helper).explain()
    }

    return task
}
