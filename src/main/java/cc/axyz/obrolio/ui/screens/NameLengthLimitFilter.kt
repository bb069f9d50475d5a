/*
 * Drops edits longer than maxLength rather than truncating them: at maxLength 10, ten characters
 * pass and eleven are ignored.
 */
package cc.axyz.obrolio.ui.screens

/**
 * 名称输入的长度过滤：超过 maxLength 的输入被忽略。
 */
class NameLengthLimitFilter(
    private val maxLength: Int,
    private val onNameChange: (String) -> Unit
) : (String) -> Unit {
    override fun invoke(it: String) {
        if (it.length <= maxLength) onNameChange(it)
    }
}
