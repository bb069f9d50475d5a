/*
 * Handles the main activity's events. A permission denial or an error becomes a toast, and a
 * processed image starts an upload. A loaded drawable becomes the screen background, and a stop
 * turns listening back on.
 */
package cc.obrolio

import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import java.io.File
import kotlinx.coroutines.launch

class MainActivityCallbacks(val activity: MainActivity) : ListListener, PermissionResultListener {

    /**
     * The toast text is fixed, and the list of permissions is never read.
     */
    override fun onItemsAdded(deniedPermissions: List<String?>) {
        Toast.makeText(activity, "录音权限被拒绝", Toast.LENGTH_SHORT).show()
    }

    override fun onItemsRemoved(grantedPermissions: List<String?>) {}

    fun showError(errorMessage: String) {
        Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show()
    }

    /**
     * The compressed photo is uploaded; its link then goes with the next turn.
     */
    fun onImageProcessed(uri: Uri, file: File) {
        // The upload runs in the activity's lifecycle scope, so it is cancelled if the activity is
        // destroyed.
        activity.lifecycleScope.launch { ImageUploadHandler(activity, file).run() }
    }

    override fun onStart(drawable: Drawable) {}

    override fun onSuccess(drawable: Drawable) {
        // The `!!` throws if the activity has no view with the id `main`.
        activity.findViewById<ConstraintLayout>(R.id.main)!!.background = drawable
    }

    override fun onError(drawable: Drawable) {}

    override fun onStart2() {}

    override fun onStop() {
        activity.setListening(true)
    }
}
