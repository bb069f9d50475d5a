/*
 * Sets the "mode" key of a given JSON object to "auto".
 */
package cc.obrolio

import org.json.JSONObject

object AutoModeJsonSetter : (JSONObject) -> Unit {
    override fun invoke(sendListenMessage: JSONObject) {
        sendListenMessage.put("mode", "auto")
    }
}
