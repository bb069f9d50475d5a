/*
 * Stateless filler that sets only the voice clone list action.
 */
package cc.axyz.obrolio.tools

import org.json.JSONObject

object VoiceCloneListJson : (JSONObject) -> Unit {
    override fun invoke(mainRequest: JSONObject) {
        mainRequest.put("action", "voice_clone_list")
    }
}
