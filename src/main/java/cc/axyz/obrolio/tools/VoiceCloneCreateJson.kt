/*
 * Fills a request JSON with the voice clone create action plus the voice name and id, and put
 * overwrites any existing keys.
 */
package cc.axyz.obrolio.tools

import org.json.JSONObject

class VoiceCloneCreateJson(
    private val voiceName: String,
    private val voiceId: String,
) : (JSONObject) -> Unit {
    override fun invoke(mainRequest: JSONObject) {
        mainRequest.put("action", "voice_clone_create")
        mainRequest.put("voice_name", voiceName)
        mainRequest.put("voice_id", voiceId)
    }
}
