/*
 * Shows or refreshes a non-cancelable progress dialog for installing Live2D resources on the
 * fragment. When the fragment's dialog is already showing, only its message, bar and percent text
 * change; otherwise dialog_progress is inflated, stored in progressBinding and shown.
 */
package cc.axyz.obrolio.fragment

import cc.obrolio.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import databinding.DialogProgressBinding

internal object ProgressDialogUpdater {
    suspend fun update(
        fragment: Live2DListFragment,
        message: String,
        progress: Int,
    ) {
        // A fragment without a context drops the update.
        val ctx = fragment.context ?: return
        val d = fragment.dialog
        if (d != null && d.isShowing) {
            val pb = fragment.progressBinding
            pb?.messageText?.text = message
            pb?.progressBar?.progress = progress
            // For example, progress 40 sets the bar to 40 and the label to "40%".
            pb?.percentText?.text = "$progress%"
            return
        }
        val view = fragment.layoutInflater.inflate(R.layout.dialog_progress, null, false)
        fragment.progressBinding = DialogProgressBinding.bind(view)

        fragment.dialog =
            MaterialAlertDialogBuilder(ctx)
                .setTitle("正在安装 Live2D 资源包")
                .setView(fragment.progressBinding?.rootView)
                .setCancelable(false)
                .create()

        fragment.dialog?.show()
        // A newly created dialog gets only the message; the bar and percent label keep their
        // layout values until a later call.
        fragment.progressBinding?.messageText?.text = message
    }
}
