/*
 * Renders the voice-clone audio player as one row: a round play/stop button, elapsed-time text, a
 * progress slider and two trailing icons. Everything shown comes from the UiState given at
 * construction. The only path back out is onPlayClick from the button, and recording disables that
 * button. The caller builds the object and then invokes it inside composition.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.axyz.obrolio.ui.model.VoiceCloneViewModel.UiState

/**
 * uiState and onPlayClick are fixed per instance, so showing newer state means building a new
 * AudioPlayerContent.
 */
class AudioPlayerContent(
    private val uiState: UiState,
    private val onPlayClick: () -> Unit,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // The slider's weight takes whatever width the fixed items leave: 32 + 8 + 75 + 8 + 20 + 8
        // + 20 = 171dp, plus 32dp of padding. A 360dp-wide row therefore leaves the slider 157dp.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 播放按钮
            if (!uiState.isRecording) Button(
                    onClick = onPlayClick,
                    modifier = Modifier.size(32.dp),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFF0F2F5),
                    ),
                    contentPadding = PaddingValues(0.dp),
                ) {
                    // While isPlaying is true, a Stop icon replaces PlayArrow. One onPlayClick
                    // serves both starting and stopping, and the callback decides which one
                    // happens.
                    if (!uiState.isPlaying) Icon(
                        imageVector = Icons.Default.PlayArrow,
                        contentDescription = "Play",
                        modifier = Modifier.size(24.dp),
                        tint = Color(0xFF1890FF)
                    ) else Icon(
                         imageVector = Icons.Default.Stop,
                         contentDescription = "Pause",
                         modifier = Modifier.size(24.dp),
                         tint = Color(0xFF1890FF)
                     )
                }
             else Button(
                    onClick = {},
                    modifier = Modifier.size(32.dp),
                    enabled = false,
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFF0F2F5),
                    ),
                    contentPadding = PaddingValues(0.dp),
                ) {
                    // During recording, a disabled button with a grey icon keeps the same 32dp
                    // slot, so the row does not shift when recording starts or ends.
                    Icon(
                        imageVector = Icons.Default.PlayArrow,
                        contentDescription = "Play",
                        modifier = Modifier.size(24.dp),
                        tint = Color.Gray
                    )
                }

            // timeInfo sits on a fixed 75dp single line, so the slider width does not change with
            // the text. The slider's change handler is empty, so its thumb follows only
            // uiState.progress over the default 0..1 range; for example, 0.25 puts it a quarter of
            // the way along.
            Spacer(modifier = Modifier.width(8.dp))
            // 播放时长
            Text(
                text = uiState.timeInfo,
                modifier = Modifier.width(75.dp),
                fontSize = 14.sp,
                softWrap = false,
                maxLines = 1,
            )

            // 进度条
            Slider(
                value = uiState.progress,
                onValueChange = {  },
                modifier = Modifier.weight(1f),
                colors =
                    SliderDefaults.colors(
                        thumbColor = Color(0xFF1890FF),
                        activeTrackColor = Color(0xFF1890FF),
                        inactiveTrackColor = Color(0xFFD9D9D9),
                    ),
            )

            Spacer(modifier = Modifier.width(8.dp))

            // 音量图标和菜单
            Icon(
                imageVector = Icons.AutoMirrored.Filled.VolumeUp,
                contentDescription = "Volume",
                modifier = Modifier.size(20.dp),
            )
            Spacer(modifier = Modifier.width(8.dp))
            // Neither trailing icon has a click handler, so both only display.
            Icon(
                imageVector = Icons.Default.ExpandMore,
                contentDescription = "More options",
                modifier = Modifier.size(20.dp),
            )
        }
    }
}
