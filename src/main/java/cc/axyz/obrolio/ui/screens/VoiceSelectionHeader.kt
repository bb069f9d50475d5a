/*
 * Renders the voice-selection page header as a full-width column below the status bar. The column
 * holds one row with a bold title at the start and a text button at the end. The button does not
 * navigate by itself. Instead, it reports the route "create_agent" through the injected callback,
 * and the button's label comes from VoiceSelectionLambdas.saveButtonLambda.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 语音选择页头部区域
 * 显示"AI语音库"标题和跳转到创建智能体的按钮
 */
class VoiceSelectionHeader(private val onNavigateAction: (String, Any?) -> Unit) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "AI语音库",
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface,
                )

                TextButton(
                    onClick = { onNavigateAction("create_agent", null) },
                    content = VoiceSelectionLambdas.saveButtonLambda,
                )
            }
        }
    }

}
