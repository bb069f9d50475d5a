/*
 * Shows the top bar title as a row of two texts in the titleLarge style, left-aligned and
 * vertically centered, where only the second text depends on the isCreate flag given at
 * construction.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import kotlin.Unit
import kotlin.jvm.functions.Function2

class AgentTitleContent(
    private val isCreate: Boolean
) {
    @Composable
    // 顶部标题内容：依据创建/编辑模式显示
    operator fun invoke() {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "智能体",
                style = MaterialTheme.typography.titleLarge
            )
            // The suffix begins with a space and a slash so it reads as a breadcrumb after the
            // heading. It shows the create label when isCreate is true and the edit label
            // otherwise.
            Text(
                text = (if (isCreate) " / 创建智能体" else " / 编辑智能体"),
                fontWeight = FontWeight.Normal,
                style = MaterialTheme.typography.titleLarge
            )
        }
    }
}
