package cc.axyz.obrolio.view

import android.content.Context
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import cc.axyz.obrolio.utils.StatusManager
import cc.obrolio.StateFlowCollector
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The overlay window the service shows over other apps. Its views are built when it is shown
 * (RecorderService, ACTION_SHOW_FLOATING_WINDOW); its text follows the status queue.
 */
class FloatingWindow(val context: Context) {
    var windowManager: WindowManager? = null
    var container: FrameLayout? = null
    var layout: FrameLayout? = null
    var textView: TextView? = null
    lateinit var layoutParams: WindowManager.LayoutParams
    var shown = false
    var text = ""

    /** Status lines for the window; the highest-priority one is its text. */
    val statusQueue = StatusManager()

    init {
        CoroutineScope(Dispatchers.Main).launch {
            statusQueue.messages.collect(StateFlowCollector(this@FloatingWindow, 2))
        }
    }

    /** Shown: its text view exists from the show on, before the window's first layout. */
    fun getVisible(): Boolean = shown

    /** Centres the window by its measured size, known only once it has been added and laid out. */
    fun center() {
        val view = container ?: return
        layoutParams.x = (context.resources.displayMetrics.widthPixels - view.width) / 2
        layoutParams.y = (context.resources.displayMetrics.heightPixels - view.height) / 2
        windowManager?.updateViewLayout(view, layoutParams)
    }

    fun hide() {
        if (!shown) return
        container?.let { windowManager?.removeView(it) }
        container = null
        layout = null
        textView = null
        shown = false
        shownFlag.set(false)
    }

    companion object {
        /** Whether any floating window is on screen. */
        val shownFlag = AtomicBoolean(false)
    }
}
