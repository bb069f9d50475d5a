/*
 * Fetches the help URL on Dispatchers.IO, then returns to the caller's context to open it with an
 * ACTION_VIEW intent.
 */
package cc.obrolio

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the help document URL off the main thread and opens it in a browser.
 */
class OpenHelpUrlLambda(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val helpUrl = withContext(Dispatchers.IO, LoadHelpUrlLambda())
        // A null or empty URL shows an error toast and returns without building an intent.
        if (helpUrl == null || helpUrl.isEmpty()) {
            Toast.makeText(activity, "无法获取帮助文档，请重试", Toast.LENGTH_SHORT).show()
            return
        }
        val intent = Intent("android.intent.action.VIEW", Uri.parse(helpUrl))
        intent.resolveActivity(activity.packageManager)
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            return
        }
    }
}
