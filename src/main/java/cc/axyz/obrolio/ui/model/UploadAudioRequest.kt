/*
 * Checks a local recording, then uploads its bytes along with the file through
 * PluginResourceSync.postConfig, returning a response/error pair.
 */
package cc.axyz.obrolio.ui.model

import cc.axyz.obrolio.tools.PluginResourceSync
import cc.axyz.obrolio.tools.VoiceCloneAudioUploadJson
import org.json.JSONObject
import java.io.File

internal suspend fun uploadAudio(audioPath: String): Pair<JSONObject?, String?> {

    val audioFile = File(audioPath)
    if (!audioFile.exists()) {
        return null to "Audio file not found"
    }
    // Files over 8 MiB (8388608 bytes) are rejected before their bytes are read into memory.
    if (audioFile.length() > 8 * 1024 * 1024) {
        return null to "Audio file is too large"
    }

    return PluginResourceSync.postConfig(
        content = VoiceCloneAudioUploadJson(
            audioData = audioFile.readBytes(),
            audioFile = audioFile
        )
    )
}
