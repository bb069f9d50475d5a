package cc.axyz.obrolio.activity

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import cc.axyz.obrolio.tools.AvatarImagePicker
import cc.axyz.obrolio.ui.model.AvatarPickerAction
import cc.axyz.obrolio.ui.model.FinishEvent
import cc.axyz.obrolio.ui.model.OpenUrlAction
import cc.axyz.obrolio.ui.model.UiAction
import java.io.File
import kotlinx.coroutines.flow.FlowCollector

/**
 * Handles the create-agent UI actions.
 */
class CreateAgentActionCollector(val activity: CreateAgentActivity) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val action = value as UiAction?
        // A null or unlisted action does nothing.
        when (action) {
            is OpenUrlAction -> {
                val url = action.url
                val intent = Intent("android.intent.action.VIEW", Uri.parse(url))
                intent.resolveActivity(activity.packageManager)
                try {
                    activity.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                }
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
            else -> {}
        }
    }
}
