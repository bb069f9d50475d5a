/*
 * Single-line text view whose overflowing text scrolls endlessly as a marquee, made to act as if
 * always focused so the scroll runs without real focus.
 */
package cc.axyz.obrolio.view

import android.content.Context
import android.graphics.Rect
import android.text.TextUtils
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import kotlin.jvm.JvmOverloads

class MarqueeTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {
    init {
        setSingleLine()
        ellipsize = TextUtils.TruncateAt.MARQUEE
        // A limit of -1 repeats the marquee indefinitely.
        marqueeRepeatLimit = -1
    }

    /**
     * The marquee animates only for a focused view, so reporting focus at all times keeps it
     * running.
     */
    override fun isFocused(): Boolean {
        return true
    }

    /**
     * Focus loss is not passed on, so the marquee is never stopped by it.
     */
    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        if (focused) {
            super.onFocusChanged(true, direction, previouslyFocusedRect)
        }
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        if (hasWindowFocus) {
            super.onWindowFocusChanged(true)
        }
    }
}
