package cc.axyz.obrolio.tools

import android.content.Context
import cc.axyz.obrolio.utils.DownloadItem
import cc.axyz.obrolio.utils.FileDownloader

object DownloadUtils {
    /**
     * Downloads the items in order with the download dialog off. progress gets the item being
     * fetched, its bytes so far and its size. One result per item, as downloadAll gives them.
     */
    suspend fun downloadInBatch(
        context: Context,
        items: List<DownloadItem>,
        progress: ((item: DownloadItem, progress: Int, total: Int) -> Unit)? = null
    ): List<Pair<Boolean, String>> {
        val downloader = FileDownloader(context)
        downloader.uiEnabled = false
        val results = ArrayList<Pair<Boolean, String>>()
        for (item in items) {
            downloader.progressListener = progress?.let { callback ->
                { _: String, downloaded: Long, total: Long -> callback(item, downloaded.toInt(), total.toInt()) }
            }
            results.addAll(downloader.downloadAll(listOf(item)))
        }
        return results
    }
}
