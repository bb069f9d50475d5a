/*
 * Runs when the crash feedback dialog appears: enables its positive button, attaches a text
 * watcher to the input and gives the button a FeedbackSubmitClickListener.
 */
package cc.axyz.obrolio.tools

import android.content.DialogInterface
import android.widget.EditText
import cc.axyz.obrolio.fragment.MultiModeTextWatcher

internal class CrashDialogShowListener(
    private val input: EditText,
    private val owner: FeedbackReporter,
    private val crashLog: String,
    private val requireInput: Boolean,
) : DialogInterface.OnShowListener {
    override fun onShow(dialog: DialogInterface) {
        val submitButton = FeedbackReporter.feedbackDialog?.getButton(DialogInterface.BUTTON_POSITIVE)
        submitButton?.isEnabled = true
        input.addTextChangedListener(MultiModeTextWatcher(input, 1))
        // Replacing the click listener after the dialog is shown stops the positive button from
        // dismissing the dialog by itself.
        submitButton?.setOnClickListener(
            FeedbackSubmitClickListener(input, owner, submitButton, crashLog, requireInput)
        )
    }
}
