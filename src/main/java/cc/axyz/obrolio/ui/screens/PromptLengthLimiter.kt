/*
 * Wraps a change callback so that only values of at most maxLength characters pass; longer input
 * is dropped.
 */
package cc.axyz.obrolio.ui.screens

// 内部类：提示词长度限制（超出最大长度的输入被忽略）
class PromptLengthLimiter(
    private val maxLength: Int,
    private val onPromptChange: (String) -> Unit
) : (String) -> Unit {
    override fun invoke(newValue: String) {
        if (newValue.length <= maxLength) {
            onPromptChange(newValue)
        }
    }
}
