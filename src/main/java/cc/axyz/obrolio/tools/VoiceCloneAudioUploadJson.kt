/*
 * Fills a request JSON with the voice clone audio upload action, the audio bytes as Base64 and the
 * file's extension as the format.
 */
package cc.axyz.obrolio.tools

import android.util.Base64
import java.io.File
import org.json.JSONObject

class VoiceCloneAudioUploadJson(
    private val audioData: ByteArray,
    private val audioFile: File,
) : (JSONObject) -> Unit {
    override fun invoke(mainRequest: JSONObject) {
        mainRequest.put("action", "voice_clone_audio_upload")
        mainRequest.put("audio_data", Base64.encodeToString(audioData, Base64.DEFAULT))
        mainRequest.put("audio_format", audioFile.extension)
    }
}
