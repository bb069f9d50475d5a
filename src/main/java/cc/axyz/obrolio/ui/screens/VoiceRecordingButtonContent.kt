/*
 * Content lambda for the recording button, laid out in a RowScope as a white 20dp icon, an 8dp gap
 * and bold white 16sp text. The icon, its content description and the label are all chosen from
 * uiState.isRecording. While recording it shows a stop icon with stop prompts, and otherwise a mic
 * icon with start prompts.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.axyz.obrolio.ui.model.VoiceCloneViewModel
import kotlin.Unit
import kotlin.jvm.functions.Function3

class VoiceRecordingButtonContent(
    private val uiState: VoiceCloneViewModel.UiState
) : @Composable (RowScope, Composer, Int) -> Unit {
    @Composable
    // 按钮内容：按录音状态切换图标与文案
    override fun invoke(
        rowScope: RowScope,
        composer: Composer,
        changed: Int,
    ) {
    val icon = (if (uiState.isRecording) Icons.Default.Stop else Icons.Default.Mic)
    // 根据按钮状态出图标
    val contentDescription = (if (uiState.isRecording) "停止录音" else "开始录音")
    // Tint and text color are fixed to white rather than taken from the theme, so the button's
    // background has to contrast with white in both states.
    Icon(
                imageVector = icon,
                contentDescription = contentDescription,
                modifier = Modifier.size(20.dp),
                tint = Color.White
            )
    Spacer(modifier = Modifier.width(8.dp))
    Text(
                text = (if (uiState.isRecording) "点击停止录音" else "点击开始录音"),
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
}
}
