/*
 * A click listener whose mode, fixed when it is built, decides what a click does to the
 * FirstFragment. It can save an image, import an archive, do both, or copy the device UUID to the
 * clipboard and show a toast.
 */
package cc.axyz.obrolio.fragment

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.Toast
import cc.axyz.obrolio.security.DeviceConfig

internal class FirstFragmentClickListener(
    private val fragment: FirstFragment,
    private val mode: Int
) : View.OnClickListener {

    override fun onClick(view: View?) {
        // Any mode other than 0, 1 or 2, such as 3 or -1, falls to the clipboard branch.
        when(mode) {
            0 -> {
                fragment.saveImageToGallery()
            }

            1 -> {
                fragment.importRawArchive()
            }

            2 -> {
                // Mode 2 runs the import first and the image save second.
                fragment.importRawArchive()
                fragment.saveImageToGallery()
            }

            else -> {
                (fragment.requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)?.let {
                    // Runs only when the clipboard service casts to ClipboardManager; if the cast
                    // fails, the click copies nothing and shows no toast.
                    it.setPrimaryClip(ClipData.newPlainText("uuid", DeviceConfig.deviceUuid))
                    Toast.makeText(
                        fragment.requireContext(),
                        "设备UUID，已复制到剪贴板\n可以粘贴发送到公众号",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }
}
