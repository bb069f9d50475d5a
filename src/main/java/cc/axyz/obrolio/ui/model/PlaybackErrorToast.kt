/*
 * Shows a short toast with the playback error message, using the application's instance.
 */
package cc.axyz.obrolio.ui.model

import android.widget.Toast
import cc.obrolio.ObroLioApplication

fun showPlaybackError() {
    val ctx = ObroLioApplication.instance.get()
    Toast.makeText(ctx, "播放错误", Toast.LENGTH_SHORT).show()
}
