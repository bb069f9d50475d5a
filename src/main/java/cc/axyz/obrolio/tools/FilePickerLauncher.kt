package cc.axyz.obrolio.tools

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import app.callback.CallbackAdapter
import cc.axyz.obrolio.activity.RecordingSelectedHandler
import java.io.File
import java.lang.ref.WeakReference

/**
 * The activity is held weakly; launcher stays null if it is already gone at construction.
 */
class FilePickerLauncher(
    private val activity: WeakReference<ComponentActivity?>,
    private val onFileSelected: RecordingSelectedHandler<File>,
    private val file: File?
) {

    var launcher: ActivityResultLauncher<Array<String>>? = null

    init {
        val hostActivity = activity.get()
        if (hostActivity != null) {
            // AndroidX only allows registration before the activity reaches STARTED, so this must
            // be constructed early.
            this.launcher = hostActivity.registerForActivityResult(
                ActivityResultContracts.OpenDocument(),
                CallbackAdapter(this, 23))
        }
    }
}
