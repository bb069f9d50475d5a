package cc.obrolio

import cc.axyz.obrolio.view.FloatingWindow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Shared collector: kind 0 forwards text to the main activity, any other kind updates the
 * floating window text. The create-agent UI actions (once kind 1) are handled by
 * [cc.axyz.obrolio.activity.CreateAgentActionCollector].
 */
class StateFlowCollector(
    val target: Any,
    val kind: Int
) : FlowCollector<Any?> {

    /**
     * The kind value picks the branch. The target must match it, or the cast throws
     * ClassCastException.
     */
    override suspend fun emit(value: Any?) {
        when (kind) {
            0 -> {
                // A null value becomes empty text rather than being skipped.
                val text = value as String? ?: ""
                val activity = target as MainActivity
                // Views may only be changed on the UI thread, so the update is posted there.
                activity.runOnUiThread(AppendTextTask(activity, text, 2))
            }
            else -> {
                val text = value as String? ?: ""
                val window = target as FloatingWindow
                window.text = text
                // The text is always stored, but the view is only updated while the window is
                // visible.
                if (window.getVisible()) {
                    window.textView?.setText(text)
                }
            }
        }
    }
}
