package cc.obrolio

import android.content.Intent
import android.net.Uri
import cc.axyz.obrolio.activity.AvatarPickCallback
import cc.axyz.obrolio.activity.CreateAgentActivity
import cc.axyz.obrolio.tools.AvatarImagePicker
import cc.axyz.obrolio.ui.model.AvatarPickerAction
import cc.axyz.obrolio.ui.model.FinishEvent
import cc.axyz.obrolio.ui.model.OpenUrlAction
import cc.axyz.obrolio.ui.model.UiAction
import cc.axyz.obrolio.view.FloatingWindow
import java.io.File
import kotlinx.coroutines.flow.FlowCollector

/**
 * Shared collector: kind 0 forwards text to the main activity, kind 1 handles
 * create-agent UI actions, any other kind updates the floating window text.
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
                activity.runOnUiThread(UiTextUpdater(activity, text, 2))
            }
            1 -> {
                val action = value as UiAction?
                val activity = target as CreateAgentActivity
                // A null or unlisted action does nothing.
                when (action) {
                    is OpenUrlAction -> {
                        val url = action.url
                        val intent = Intent("android.intent.action.VIEW", Uri.parse(url))
                        intent.resolveActivity(activity.packageManager)
                        activity.startActivity(intent)
                    }
                    is FinishEvent -> {
                        activity.finish()
                    }
                    is AvatarPickerAction -> {
                        if (action.actionValue() == "avatarPicker") {
                            val data = action.data
                            if (data != null) {
                                // The millisecond timestamp gives each pick its own file, as in
                                // Agents/avatar/<millis>.jpg.
                                val timestamp = System.currentTimeMillis()
                                val dest = File(activity.getCacheDir(), "Agents/avatar/$timestamp.jpg")
                                val parent = dest.parentFile
                                // Creates Agents/avatar under the cache directory before the path
                                // is handed to the picker.
                                parent?.mkdirs()
                                val navController = activity.avatarPicker
                                // Caps the picked image at 512 by 512.
                                navController.maxWidth = 512
                                navController.maxHeight = 512
                                AvatarImagePicker.pickImage(
                                    navController,
                                    dest.path,
                                    AvatarPickCallback(activity, dest, data)
                                )
                            }
                        }
                    }
                }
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
