package cc.axyz.obrolio.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SliderState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * VoiceSelectionScreen 中使用的可组合 lambda 单例。
 */
object VoiceSelectionLambdas {

    /** 保存按钮内容：保存图标 + 间距 + "保存"文本。 */
    val saveButtonLambda: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Save,
            contentDescription = "保存",
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onSurface
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = "保存",
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 16.sp
        )
    }

    /** 滑块的自定义 thumb：带阴影和描边的白色圆点。 */
    val sliderThumbLambda: @Composable (SliderState) -> Unit = {
        Box(
            modifier = Modifier
                .shadow(elevation = 1.dp, shape = CircleShape)
                .size(20.dp)
                .background(Color.White, CircleShape)
                .border(2.dp, sliderColor, CircleShape)
        )
    }

    /** 预览内容：以默认参数显示 VoiceSelectionScreen。 */
    val previewLambda: @Composable () -> Unit = {
        VoiceSelectionScreen()
    }
}
