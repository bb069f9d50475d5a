/*
 * Opens a login help page: AuthClient supplies the URL on the IO dispatcher, then a view intent is
 * started. A toast appears when no URL is returned or no app can open it.
 */
package cc.obrolio

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import cc.axyz.obrolio.security.AuthClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class OpenLoginTutorial(private val activity: MainActivity) {

    suspend fun run() {
        // Fetch the tutorial URL off the main thread, then show the result on the caller's context
        val url = withContext(Dispatchers.IO) { AuthClient.fetchHelpUrl("login") }
        if (url.isNullOrEmpty()) {
            Toast.makeText(activity, "无法获取登录教程，请重试", Toast.LENGTH_SHORT).show()
            return
        }

        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // Avoids starting an intent nothing can handle; the toast then shows the URL itself.
        if (intent.resolveActivity(activity.packageManager) != null) {
            activity.startActivity(intent)
        } else {
            Toast.makeText(activity, "没有检测到浏览器，请访问: $url", Toast.LENGTH_SHORT).show()
        }
    }
}
