/*
 * Wraps an already inflated dialog_progress view, keeping its message, progress bar and percent
 * text so progress can be updated without searching the view tree.
 */
package dialog

import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import cc.obrolio.R

/**
 * View binding of dialog_progress: message, progress bar and percentage.
 */
class DialogProgressBinding(
    val rootView: LinearLayout,
    val messageText: TextView,
    val progressBar: ProgressBar,
    val percentText: TextView
) : ViewBinding {

    override fun getRoot(): LinearLayout = rootView

    companion object {
        /**
         * The view passed in must be the LinearLayout root of that layout.
         */
        fun bind(view: View): DialogProgressBinding {
            return DialogProgressBinding(
                view as LinearLayout,
                view.findViewById(R.id.messageText),
                view.findViewById(R.id.progressBar),
                view.findViewById(R.id.percentText)
            )
        }
    }
}
