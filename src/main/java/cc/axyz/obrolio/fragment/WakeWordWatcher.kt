/*
 * Validates wake-word input after every edit. It sets an error on the `EditText` and enables the
 * button only when there is no error. The input is split on whitespace, stripped of empties and
 * deduplicated, and this list is written to `fragment.wakeWords` before the count and character
 * checks. As a result, the fragment receives the list even when the input is rejected.
 */
package cc.axyz.obrolio.fragment

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText

class WakeWordWatcher(
    private val editText: EditText,
    private val fragment: SettingsFragment,
    private val button: Button
) : TextWatcher {

    override fun afterTextChanged(s: Editable?) {
        // A null `Editable` leaves both the error and the button unchanged.
        s?.let {
            val input = it.toString()
            // The rules are checked in this order: blank input, then more than 5 distinct words,
            // then the first word that is not all Han characters, then the first word that is
            // shorter than 2 characters. For example, "你好 小明 你好" becomes [你好, 小明] and passes,
            // while "hi 你好" reports <hi>.
            val error = when {
                input.isBlank() -> "请输入唤醒词"
                else -> {
                    // 按空白拆分、去空、去重，并写回 fragment
                    val words = input.split("\\s+".toRegex())
                        .filter { it.isNotEmpty() }
                        .distinct()
                        .also { fragment.wakeWords = it }

                    when {
                        words.size > 5 -> "最多支持5个唤醒词, 当前${words.size}个"

                        else -> {
                            // 逐词校验：必须全是中文且至少2个字符
                            words.firstNotNullOfOrNull { word ->
                                when {
                                    !word.matches(Regex("^\\p{Script=Han}+$")) ->
                                        "唤醒词:<$word> 必须全是中文"

                                    word.length < 2 ->
                                        "唤醒词:<$word> 最少为2个字符"

                                    else -> null
                                }
                            }
                        }
                    }
                }
            }
            editText.error = error
            // The button is enabled exactly when the error just assigned above is null.
            button.isEnabled = editText.error == null
        }
    }

    override fun beforeTextChanged(
        s: CharSequence?,
        start: Int,
        count: Int,
        after: Int
    ) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }
}
