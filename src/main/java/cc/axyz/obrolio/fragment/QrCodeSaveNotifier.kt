/*
 * Shows short toasts for the result of saving a QR code image, with a mode fixed when it is built.
 * The failure and permission messages are the same in every mode. Only the success message depends
 * on the mode: mode 0 names the public-account code, and any other mode names the UUID code.
 */
package cc.axyz.obrolio.fragment

import android.widget.Toast

internal class QrCodeSaveNotifier(
    private val fragment: FirstFragment,
    private val mode: Int
) {

    /**
     * The error text is added after the colon exactly as it is given. requireContext throws if the
     * fragment is not attached.
     */
    fun showSaveFailure(error: String) {
        when(mode) {
            0 -> {
                Toast.makeText(
                    fragment.requireContext(),
                    "二维码保存失败:${error}",
                    Toast.LENGTH_SHORT
                ).show()
            }

            else -> {
                Toast.makeText(
                    fragment.requireContext(),
                    "二维码保存失败:${error}",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Shown when storage permission is missing; the text is the same whatever the mode.
     */
    fun showStoragePermissionDenied() {
        when(mode) {
            0 -> {
                Toast.makeText(
                    fragment.requireContext(),
                    "二维码保存失败\n请授予存储权限",
                    Toast.LENGTH_SHORT
                ).show()
            }

            else -> {
                Toast.makeText(
                    fragment.requireContext(),
                    "二维码保存失败\n请授予存储权限",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    fun showSaveSuccess(path: String) {
        when(mode) {
            // Mode 0 is the public-account QR code; any other mode, such as 1, counts as the UUID
            // QR code.
            0 -> {
                Toast.makeText(
                    fragment.requireContext(),
                    "公众号二维码已经保存到相册\n请使用微信扫描关注",
                    Toast.LENGTH_SHORT
                ).show()
            }

            else -> {
                Toast.makeText(
                    fragment.requireContext(),
                    "UUID二维码已经保存到相册\n请使用微信扫描，复制文本",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
}
