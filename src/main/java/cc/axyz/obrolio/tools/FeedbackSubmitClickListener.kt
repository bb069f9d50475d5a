/*
 * Submit button handler that trims the input text at click time and passes it to
 * owner.submitFeedback in a coroutine launched on owner.lifecycle.
 */
package cc.axyz.obrolio.tools

import android.view.View
import android.widget.Button
import android.widget.EditText
import kotlinx.coroutines.launch

internal class FeedbackSubmitClickListener(
    private val input: EditText,
    private val owner: FeedbackReporter,
    private val submitButton: Button,
    private val crashLog: String,
    private val requireInput: Boolean,
) : View.OnClickListener {
    override fun onClick(view: View) {
        val crashLog = crashLog
        val input = input.text.toString().trim()
        owner.lifecycle.launch {
            owner.submitFeedback(submitButton, input, crashLog, requireInput)
        }
    }
}
