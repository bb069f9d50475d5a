/*
 * Sends one synthesis request with the text, voice id and task id through
 * PluginResourceSync.postConfig, and returns its pair of parsed response and error message
 * unchanged.
 */
package cc.axyz.obrolio.ui.model

import cc.axyz.obrolio.tools.PluginResourceSync
import cc.axyz.obrolio.tools.VoiceCloneSynthesisJson
import org.json.JSONObject

internal suspend fun requestTask(
    text: String,
    voiceId: String,
    taskUuid: String
): Pair<JSONObject?, String?> {
    return PluginResourceSync.postConfig(
        content = VoiceCloneSynthesisJson(
            text = text,
            voiceId = voiceId,
            taskUuid = taskUuid
        )
    )
}
