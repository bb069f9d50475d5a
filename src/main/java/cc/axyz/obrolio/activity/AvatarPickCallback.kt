package cc.axyz.obrolio.activity

import android.net.Uri
import java.io.File

// Sets the picked image as the agent's avatar and copies it into the agent's folder.
internal class AvatarPickCallback(
    private val activity: CreateAgentActivity,
    private val fileName: File,
    private val id: String
) : Function2<String, Uri, Unit> {

    override fun invoke(path: String, uri: Uri) {
        // An empty path means nothing was picked, so both the avatar and the stored file stay
        // unchanged.
        if (path.isNotEmpty()) {
            val viewModel = activity.agentViewModel
            viewModel.avatarFile.value = File(path)

            val sourceFile = fileName
            val destDir = File(activity.filesDir, "Agents/")
            val destFile = File(destDir, "${id}.jpg")
            // Overwrites the agent's earlier avatar file, if any.
            sourceFile.copyTo(destFile, overwrite = true)
        }
    }
}
