/*
 * One chat row; a non-null ssb is shown in place of the markdown-rendered content.
 */
package cc.obrolio

import android.text.SpannableStringBuilder

data class ChatMessage(
    val id: Int,
    var content: String,
    val isSent: Boolean,
    val ssb: SpannableStringBuilder?
)
