/*
 * Makes a stretch of text clickable, so that a tap copies the given string to the system clipboard
 * and shows a short toast. The span draws itself underlined in blue in place of the default link
 * style.
 */
package cc.axyz.obrolio.tools

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.support.v4.media.m
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Toast

class ClipboardCopySpan(val owner: m, val text: String) :
    ClickableSpan() {
    override fun onClick(widget: View) {
        // The owner's b is cast to Context, so a value of any other type makes the click throw
        // ClassCastException.
        val context = owner.b as Context
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("copied_text", text))
        Toast.makeText(context, "已复制到剪贴板", Toast.LENGTH_SHORT).show()
    }

    override fun updateDrawState(ds: TextPaint) {
        ds.isUnderlineText = true
        ds.color = Color.BLUE
    }
}
