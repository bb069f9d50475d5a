/*
 * Makes sure the Live2D asset folder exists before Live2D starts. If the folder is present, Live2D
 * starts at once. If it is missing, it is synced first. A failed sync shows a blocking dialog
 * instead of starting Live2D. All of this runs on the main dispatcher because it touches views.
 */
package cc.obrolio

import cc.axyz.obrolio.tools.PluginResourceSync
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Downloads the Live2D assets when they are missing, then initialises Live2D;
// on a failed download a dialog offers a retry.
suspend fun MainActivity.live2dResourceCheckLauncher() {
    withContext(Dispatchers.Main) {
        // Only the folder's presence is checked, not what it holds.
        if (File(filesDir, "live2d").exists()) {
            initLive2D()
            false
        } else {
            // Collects any text the sync writes, which is shown above the retry question if the
            // sync fails.
            val stringBuilder = StringBuilder()
            if (!PluginResourceSync.syncResources(
                    this@live2dResourceCheckLauncher,
                    stringBuilder,
                    listOf(Pair("live2d", false))
                )
            ) {
                val builder = MaterialAlertDialogBuilder(this@live2dResourceCheckLauncher)
                builder.setTitle("提示⚠️")
                builder.setMessage(
                    stringBuilder.toString() + "\nLive2D资源下载失败，是否重试？"
                )
                // The dialog cannot be dismissed, so it closes only through its OK button.
                builder.setCancelable(false)
                builder.setPositiveButton(
                    android.R.string.ok,
                    DialogClickListener(this@live2dResourceCheckLauncher, 2)
                )
                builder.create().show()
                false
            } else {
                initLive2D()
                true
            }
        }
    }
}
