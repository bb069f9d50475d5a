/*
 * Sends a server definition as the body of a JSON POST to the hub's /api/servers endpoint, with
 * the settings token in the query string, over one OkHttpClient that every call shares.
 */
package cc.axyz.obrolio.tools.mcp

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Registers a server with the local hub. Blocking; returns success and, on failure, the hub's
 * message or the error.
 */
object ServerRegisterRequest {
    private val client = OkHttpClient()

    operator fun invoke(data: JSONObject): Pair<Boolean, String?> {
        val request = Request.Builder()
            .url("${McpSettings.hubManager.getBaseUrl()}/api/servers?token=${McpSettings.token}")
            .post(data.toString().toRequestBody("application/json".toMediaType()))
            .build()
        return try {
            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (response.isSuccessful) {
                    true to null
                } else {
                    val message = runCatching { JSONObject(body).optString("message") }.getOrNull()
                    // optString yields an empty string for a missing key, and runCatching absorbs
                    // a body that is not JSON, so both fall back to the status code: a 502 with an
                    // HTML page gives "HTTP 502".
                    false to (message?.takeIf { it.isNotEmpty() } ?: "HTTP ${response.code}")
                }
            }
        } catch (e: Exception) {
            // Connection and I/O errors end here, and their message may be null.
            false to e.message
        }
    }
}
