/*
 * Receives the media scanner's completion callback and reports to a QR-code save notifier. It
 * reports success with the scanned path when a uri came back, and failure otherwise. Both branches
 * of kind do the same thing.
 */
package cc.axyz.obrolio.tools

import android.media.MediaScannerConnection
import android.net.Uri
import cc.axyz.obrolio.fragment.QrCodeSaveNotifier

class MediaScanListener(
    private val callback: Any,
    private val kind: Int
) : MediaScannerConnection.OnScanCompletedListener {

    override fun onScanCompleted(path: String?, uri: Uri?) {
        when (this.kind) {

            0 -> {
                val notifier = callback as QrCodeSaveNotifier
                // A non-null uri arriving with a null path would throw from checkNotNull.
                val result = if (uri != null) {
                    val filePath = checkNotNull(path)
                    notifier.showSaveSuccess(filePath)
                } else null
                result ?: notifier.showSaveFailure("Failed to scan file")
            }

            else -> {
                val notifier = callback as QrCodeSaveNotifier
                val result = if (uri != null) {
                    val filePath = checkNotNull(path)
                    notifier.showSaveSuccess(filePath)
                } else null
                result ?: notifier.showSaveFailure("Failed to scan file")
            }
        }
    }
}
