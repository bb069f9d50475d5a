/*
 * Converts text containing ANSI SGR escape sequences into a Compose AnnotatedString whose spans
 * carry foreground color, background color and bold weight. parseAnsi finds each sequence with
 * ESCAPE_PATTERN and appends the text before it in the style built up so far. It then updates that
 * style from the sequence's codes, looking colors up in colorMap. The style carries over from one
 * sequence to the next until a reset, and the escape sequences never reach the output.
 */
package cc.axyz.obrolio.ui.screens.server

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import java.util.regex.Matcher
import java.util.regex.Pattern

object AnsiParser {
    /**
     * Recognizes only ESC[ followed by one or more semicolon-separated numbers and a final m; any
     * other escape, including ESC[m with no number, is not matched and stays in the text as is.
     */
    val ESCAPE_PATTERN: Pattern = Pattern.compile("\u001B\\[(\\d+(?:;\\d+)*)m")

    // ANSI颜色码到颜色的映射表
    val colorMap = mapOf(
        "30" to Color.Black,
        "31" to Color.Red,
        "32" to Color.Green,
        "33" to Color.Yellow,
        "34" to Color.Blue,
        "35" to Color.Magenta,
        "36" to Color.Cyan,
        "37" to Color.LightGray,
        "90" to Color.DarkGray,
        "91" to Color(0xFFFFA0A0),  // 高亮红色
        "92" to Color(0xFFA0FFA0),  // 高亮绿色
        "93" to Color(0xFFFFFFB0),  // 高亮黄色
        "94" to Color(0xFFA0A0FF),  // 高亮蓝色
        "95" to Color(0xFFFFB0FF),  // 高亮品红色
        "96" to Color(0xFFA0FFFF),  // 高亮青色
        "97" to Color.White,        // 高亮白色
        "40" to Color.Black,        // 背景色
        "41" to Color.Red,
        "42" to Color.Green,
        "43" to Color.Yellow,
        "44" to Color.Blue,
        "45" to Color.Magenta,
        "46" to Color.Cyan,
        "47" to Color.LightGray,
        "100" to Color.DarkGray,
        "101" to Color(0xFFFFA0A0), // 高亮红色背景
        "102" to Color(0xFFA0FFA0), // 高亮绿色背景
        "103" to Color(0xFFFFFFB0), // 高亮黄色背景
        "104" to Color(0xFFA0A0FF), // 高亮蓝色背景
        "105" to Color(0xFFFFB0FF), // 高亮品红色背景
        "106" to Color(0xFFA0FFFF), // 高亮青色背景
        "107" to Color.White        // 高亮白色背景
    )

    /**
     * For example ESC[1;32mOK ESC[0mdone yields "OK " in bold green followed by an unstyled
     * "done". Input with no sequence becomes one unstyled span, and empty input gives an empty
     * string.
     */
    fun parseAnsi(text: String): AnnotatedString {
        val builder = AnnotatedString.Builder()
        var lastIndex = 0
        // Null means no override: colors become Color.Unspecified and a null weight leaves the
        // span's weight unset, so the surrounding text style applies.
        var currentColor: Color? = null
        var currentBackground: Color? = null
        var currentBold: FontWeight? = null

        val matcher: Matcher = ESCAPE_PATTERN.matcher(text)
        while (matcher.find()) {
            val start: Int = matcher.start()
            val end: Int = matcher.end()

            // Skipped when two sequences are adjacent or the text starts with one, so no empty
            // spans are appended.
            if (start > lastIndex) {
                val textPortion: String = text.substring(lastIndex, start)
                builder.append(AnnotatedString(
                    text = textPortion,
                    spanStyle = SpanStyle(
                        color = if (currentColor != null) currentColor else Color.Unspecified,
                        fontWeight = currentBold,
                        background = if (currentBackground != null) currentBackground else Color.Unspecified
                    )
                ))
            }

            // Codes are applied left to right, so in 31;0;34 the reset clears red and only blue
            // remains.
            val codes = matcher.group(1)?.split(";") ?: emptyList()
            for (codeString in codes) {
                when (codeString) {
                    "0" -> { // 重置所有样式
                        currentColor = null
                        currentBackground = null
                        currentBold = null
                    }
                    "1" -> currentBold = FontWeight.Bold
                    "4" -> { /* 忽略下划线 */ }
                    "22" -> currentBold = null
                    else -> {
                        val color: Color? = colorMap[codeString]
                        if (color != null) {
                            // Keys are split by their leading digits: 30-37 and 90-97 set the
                            // foreground, 40-47 and 100-107 the background. Codes missing from
                            // colorMap, such as 38 or 49, change nothing.
                            if (codeString.startsWith("3") || codeString.startsWith("9")) {
                                currentColor = color as Color?
                            } else if (codeString.startsWith("4") || codeString.startsWith("10")) {
                                currentBackground = color as Color?
                            }
                        }
                    }
                }
            }
            // Moves past the sequence so its characters are excluded from the next text portion.
            lastIndex = end
        }

        // Appends whatever follows the last sequence, styled with the final state.
        if (lastIndex < text.length) {
            val textPortion: String = text.substring(lastIndex)
            builder.append(AnnotatedString(
                text = textPortion,
                spanStyle = SpanStyle(
                    color = currentColor ?: Color.Unspecified,
                    fontWeight = currentBold,
                    background = currentBackground ?: Color.Unspecified
                )
            ))
        }

        return builder.toAnnotatedString()
    }
}
