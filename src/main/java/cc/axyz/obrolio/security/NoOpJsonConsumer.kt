/*
 * Consumes a JSONObject and does nothing with it, returning Unit.
 */
package cc.axyz.obrolio.security

import org.json.JSONObject

object NoOpJsonConsumer : (JSONObject) -> Unit {
    override fun invoke(payload: JSONObject) = Unit
}
