/*
 * Dismisses the downloader's dialog, which showProgressDialog assigns only when uiEnabled is true.
 */
package cc.axyz.obrolio.utils

/**
 * 关闭对话框
 *
 * 关闭下载进度对话框
 */
internal fun FileDownloader.dismissDialog() {
    this.dialog.dismiss()
}
