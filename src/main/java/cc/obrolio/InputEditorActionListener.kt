/*
 * Turns the keyboard's send action into a chat send: it hides the soft keyboard, launches the
 * activity's send coroutine and clears the input field.
 */
package cc.obrolio

import android.content.Context
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class InputEditorActionListener(private val activity: MainActivity) : TextView.OnEditorActionListener {
    override fun onEditorAction(
        textView: TextView,
        actionId: Int,
        event: KeyEvent?
    ): Boolean {
        // Other actions return false, so the default handling still applies.
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            // 隐藏输入法 / Hide input method
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(activity.editText.windowToken, 0)
            // 发送消息 / Send message
            activity.lifecycleScope.launch {
                // lifecycleScope dispatches on Main.immediate, so from the main thread this runs
                // up to its first suspension before the field is cleared below.
                activity.sendMessageCoroutine()
            }
            // 清空输入框 / Clear input field
            activity.editText.text.clear()
            return true
        }
        return false
    }
}
