/*
 * When uiEnabled is set, builds and shows a progress dialog from the dialog_download layout. It
 * binds the bar, percent and message views into FileDownloader fields that updateProgress,
 * updateProgressMessage and dismissDialog later use.
 */
package cc.axyz.obrolio.utils

import android.view.LayoutInflater
import android.widget.LinearLayout
import cc.obrolio.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * 显示下载进度对话框
 *
 * 展示下载进度UI，包括下载消息和进度条
 */
internal fun FileDownloader.showProgressDialog() {
    if (uiEnabled) {
        // With a root given, inflate attaches the layout to the new LinearLayout and returns that
        // root, whose findViewById still reaches the children.
        val view = LayoutInflater.from(context).inflate(
            R.layout.dialog_download, LinearLayout(context)
        )

        progressBar = view.findViewById(R.id.progressBar)
        progressText = view.findViewById(R.id.percentText)
        progressMessage = view.findViewById(R.id.messageText)
        progressMessage.text = "正在下载..."
        // setCancelable(false) blocks back presses and outside taps, so the dialog stays until it
        // is dismissed in code.
        dialog = MaterialAlertDialogBuilder(context)
            .setTitle("资源下载")
            .setView(view)
            .setCancelable(false)
            .create()

        dialog.show()
    }
}
