/*
 * Dialog button listener that clears the reporter's crash log when built with confirm true, and
 * otherwise does nothing.
 */
package cc.axyz.obrolio.tools

import android.content.DialogInterface

internal class ConfirmDialogClickListener(
    private val confirm: Boolean,
    private val owner: FeedbackReporter,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        if (confirm) owner.clearCrashLog()
    }
}
