/*
 * Builds a link callback that passes each non-blank URL to the Compose UriHandler and logs, rather
 * than throws, any failure.
 */
package cc.axyz.obrolio.ui.screens.server

import android.util.Log
import androidx.compose.ui.platform.UriHandler

fun MarkdownLinkOpener(uriHandler: UriHandler): (String) -> Unit = { url ->
    try {
        if (url.isNotBlank()) uriHandler.openUri(url)
    } catch (e: Exception) {
        // Log invalid URIs instead of crashing
        Log.e("MarkdownLink", "Failed to open URI: $url", e)
    }
}
