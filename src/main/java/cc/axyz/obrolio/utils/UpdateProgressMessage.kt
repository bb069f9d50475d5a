package cc.axyz.obrolio.utils

/**
 * 更新进度消息
 *
 * @param item 下载项
 */
internal fun FileDownloader.updateProgressMessage(item: DownloadItem) {
    // Uses progressMessage, which showProgressDialog assigns only when uiEnabled is true.
    this.progressMessage.text = "正在下载: ${item.description}"
}
