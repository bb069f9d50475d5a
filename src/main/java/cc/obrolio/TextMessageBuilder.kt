/*
 * Fills a JSON message in place with the text. It adds the images as content only when the array
 * holds at least one entry.
 */
package cc.obrolio

import org.json.JSONArray
import org.json.JSONObject

class TextMessageBuilder(
    private val text: String,
    private val contentImage: JSONArray
) : (JSONObject) -> Unit {
    override fun invoke(message: JSONObject) {
        with(message) {
            put("text", text)
            if (contentImage.length() > 0) {
                put("content", contentImage)
            }
        }
    }
}
