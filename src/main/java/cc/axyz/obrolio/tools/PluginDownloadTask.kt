/*
 * Downloads one plugin item with the downloader's own UI turned off, forwards progress to the
 * callback as percentage text and returns downloadAll's per-item results.
 */
package cc.axyz.obrolio.tools

import android.content.Context
import cc.axyz.obrolio.utils.DownloadItem
import cc.axyz.obrolio.utils.FileDownloader

class PluginDownloadTask(
    private val context: Context,
    private val downloadItem: DownloadItem,
    private val callback: (String) -> Unit,
) {
    suspend fun download(): List<Pair<Boolean, String>> {
        val fileDownloader = FileDownloader(context)
        fileDownloader.uiEnabled = false
        // For example, 512 of 2048 gives 25%.
        fileDownloader.progressListener = { downloaded, total, _ ->
            callback("当前已下载：${(downloaded.toFloat() / total.toFloat() * 100).toInt()}%")
        }
        val downloadList = listOf(downloadItem)
        return fileDownloader.downloadAll(downloadList)
    }
}
