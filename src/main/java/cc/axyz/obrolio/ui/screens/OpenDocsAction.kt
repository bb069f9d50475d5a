/*
 * Click handler that launches a coroutine in the view model's scope and sends a fixed
 * documentation URL through emitUrlEvent.
 */
package cc.axyz.obrolio.ui.screens

import androidx.lifecycle.viewModelScope
import cc.axyz.obrolio.ui.model.AgentViewModel
import cc.axyz.obrolio.ui.model.emitUrlEvent
import kotlinx.coroutines.launch
import kotlin.Unit

class OpenDocsAction(
    private val viewModel: AgentViewModel
) : Function0<Unit> {
    // 打开文档链接入口
    override fun invoke() {
        viewModel.viewModelScope.launch {
            viewModel.emitUrlEvent("https://docs.trae.com.cn/ide/agent")
        }
    }
}
