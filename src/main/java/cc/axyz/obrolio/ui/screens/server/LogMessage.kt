package cc.axyz.obrolio.ui.screens.server

import androidx.compose.ui.text.AnnotatedString

/**
 * 日志消息数据类
 */
data class LogMessage(
    val id: Int,
    val rawText: String,
    val annotatedString: AnnotatedString
)
