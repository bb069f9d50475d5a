/*
 * Downloads every item in the list with one FileDownloader and returns its per-item (success,
 * message) pairs as the coroutine's result.
 */
package cc.axyz.obrolio.tools

import android.content.Context
import cc.axyz.obrolio.utils.DownloadItem
import cc.axyz.obrolio.utils.FileDownloader
import kotlinx.coroutines.CoroutineScope

class DownloadResourcesLambda(
    private val context: Context,
    private val downloadItems: List<DownloadItem>,
    private val callbackDownload:((completed: Long, total: Long, item: DownloadItem?) -> Unit)?)
    : suspend CoroutineScope.() -> List<Pair<Boolean, String>>
{
    override suspend fun invoke(scope: CoroutineScope): List<Pair<Boolean, String>> {
        val downloader = FileDownloader(context)
        // When a progress callback is given, the downloader's own UI is turned off and progress
        // goes to the callback instead.
        if (callbackDownload != null) {
            downloader.uiEnabled = false
            // 通知进度
            downloader.progressListener = callbackDownload
        }
        return downloader.downloadAll(downloadItems)
    }
}
