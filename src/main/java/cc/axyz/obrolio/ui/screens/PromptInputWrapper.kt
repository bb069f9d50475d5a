/*
 * A composable wrapper stores the prompt, length limit, modifier and change callback, and forwards
 * them unchanged to promptInput when invoked.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// 内部组件：提示词输入组件（带长度限制）- 包装原函数
class PromptInputWrapper(
    private val prompt: String,
    private val maxLength: Int,
    private val modifier: Modifier,
    private val onPromptChange: (String) -> Unit
) {
    @Composable
    operator fun invoke() {
        promptInput(prompt, maxLength, modifier, onPromptChange)
    }
}
