package cc.axyz.obrolio.tools

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import android.net.Uri
import cc.axyz.obrolio.activity.RecordingSelectedHandler
import java.io.File
import java.io.FileOutputStream
import unnamed.StringUtils
import java.lang.ref.WeakReference

/**
 * The activity is held weakly; launcher stays null if it is already gone at construction.
 */
class FilePickerLauncher(
    val activityRef: WeakReference<ComponentActivity>,
    val callback: RecordingSelectedHandler,
    val outputDir: File
) {

    var launcher: ActivityResultLauncher<Array<String>>? = null

    init {
        val hostActivity = activityRef.get()
        if (hostActivity != null) {
            // AndroidX only allows registration before the activity reaches STARTED, so this must
            // be constructed early.
            this.launcher = hostActivity.registerForActivityResult(
                ActivityResultContracts.OpenDocument()) { uri -> onPicked(uri) }
        }
    }

    /**
     * Copies the picked document into outputDir and hands (display name, copied path) to the
     * callback; a null uri is passed on as (null, null).
     */
    private fun onPicked(uri: Uri?) {
        if (uri == null) {
            callback.invoke(null, null)
            return
        }
        // If the activity is gone, no query runs and fileName stays null.
        val fileName: String? = activityRef.get()?.contentResolver?.query(uri, null, null, null, null)?.use {
            val columnIndex = it.getColumnIndex("_display_name")
            if (it.moveToFirst() && columnIndex != -1) it.getString(columnIndex) else null
        }
        var filePath: String? = null
        activityRef.get()?.contentResolver?.openInputStream(uri)?.use { input ->
            if (!outputDir.exists()) outputDir.mkdirs()
            // Fall back to a timestamped name when the provider gives no usable display name
            val targetName = fileName?.let { File(it).name }
                ?.takeIf { it.isNotEmpty() && it != "." && it != ".." }
                ?: StringUtils.concatNumber(System.currentTimeMillis(), "temp_file_")
            val file = File(outputDir, targetName)
            try {
                FileOutputStream(file).use { output -> input.copyTo(output) }
                // Set only after the whole copy succeeds.
                filePath = file.absolutePath
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        callback.invoke(fileName, filePath)
    }
}
