/*
 * Actions slot content for the top bar: a text button whose click runs OpenDocsAction with the
 * view model and whose label comes from the shared helpTextLambda in CreateAgentScreenSingletons.
 */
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
) {
    @Composable
    // 右侧文档入口按钮
    operator fun invoke(rowScope: RowScope) {
        TextButton(
            onClick = OpenDocsAction(viewModel),
            content = CreateAgentScreenSingletons.helpTextLambda
        )
    }
}
