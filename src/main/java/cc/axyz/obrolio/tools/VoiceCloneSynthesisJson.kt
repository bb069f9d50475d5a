/*
 * Fills a request JSON with the voice clone synthesis action, the text, the voice id and a task
 * uuid.
 */
package cc.axyz.obrolio.tools

import org.json.JSONObject

class VoiceCloneSynthesisJson(
    private val text: String,
    private val voiceId: String,
    private val taskUuid: String,
) : (JSONObject) -> Unit {
    override fun invoke(mainRequest: JSONObject) {
        mainRequest.put("action", "voice_clone_synthesis")
        mainRequest.put("text", text)
        mainRequest.put("voice_id", voiceId)
        mainRequest.put("task_uuid", taskUuid)
    }
}
