/*
 * Fills a JSON message in place: it always sets mode to auto, and adds the images as content only
 * when there are any.
 */
package cc.obrolio

import org.json.JSONArray
import org.json.JSONObject

class AutoModeMessageBuilder(
    private val contentImage: JSONArray
) : (JSONObject) -> Unit {
    override fun invoke(message: JSONObject) {
        with(message) {
            put("mode", "auto")
            if (contentImage.length() > 0) {
                put("content", contentImage)
            }
        }
    }
}
