/*
 * Passes byte counts to the optional listener on every call and, when uiEnabled, shows them as a
 * whole percentage on the bar and text.
 */
package cc.axyz.obrolio.utils

import kotlin.jvm.internal.Ref

/**
 * 更新下载进度
 *
 * @param downloadedBytes 已下载的字节数
 * @param totalBytes 总字节数
 * @param item 下载项
 */
internal fun FileDownloader.updateProgress(
    downloadedBytes: Ref.LongRef,
    totalBytes: Long,
    item: DownloadItem
) {
    val bytes = downloadedBytes.element
    progressListener?.invoke(bytes, totalBytes, item)
    if (uiEnabled) {
        // Float division, then truncation: 1023 of 2048 bytes gives 49.95, shown as 49.
        val progress = (bytes.toFloat() / totalBytes * 100).toInt()
        progressBar.progress = progress
        progressText.text = "$progress%"
    }
}
