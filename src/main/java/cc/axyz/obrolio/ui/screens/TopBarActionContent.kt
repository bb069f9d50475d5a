package cc.axyz.obrolio.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import cc.axyz.obrolio.ui.model.AgentViewModel
import kotlin.Unit
import kotlin.jvm.functions.Function3

class TopBarActionContent(
    private val viewModel: AgentViewModel
) : Function3<RowScope, Composer, Int, Unit> {
    @Composable
    // 右侧文档入口按钮
    override fun invoke(
        rowScope: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        // A new click action is built on each composition. The button content is one shared
        // instance.
        TextButton(
            onClick = OpenDocsAction(viewModel),
            content = CreateAgentScreenSingletons.docsButtonContent
        )
    }
}
