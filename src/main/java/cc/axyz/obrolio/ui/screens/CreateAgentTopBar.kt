/*
 * Builds the screen's Material 3 top app bar. It composes AgentTitleContent in the title slot and
 * TopBarActionContent in the actions slot, passing isCreate to the title and the view model to the
 * action button.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import cc.axyz.obrolio.ui.model.AgentViewModel
import kotlin.Unit
import kotlin.jvm.functions.Function2

class CreateAgentTopBar(
    private val isCreate: Boolean,
    private val viewModel: AgentViewModel
) {
    @Composable
    // 顶部栏：标题区与文档入口按钮
    operator fun invoke() {
        TopAppBar(
            title = {
                AgentTitleContent(isCreate).invoke()
            },
            // 右侧文档入口
            actions = {
                TopBarActionContent(viewModel).invoke(this)
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = MaterialTheme.colorScheme.background,
                titleContentColor = MaterialTheme.colorScheme.onBackground
            )
        )
    }
}
