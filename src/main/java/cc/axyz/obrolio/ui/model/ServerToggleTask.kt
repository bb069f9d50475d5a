/*
 * Asks the MCP hub over HTTP to switch one server's enabled state, and reports the outcome through
 * two Ref holders that the caller reads afterwards. The work runs on the IO dispatcher. It builds
 * a client with the held trust manager and POSTs a JSON body. Only a successful JSON reply fills
 * success and message.
 */
package cc.axyz.obrolio.ui.model

import cc.axyz.obrolio.security.NoOpClientConfigurer
import cc.axyz.obrolio.security.TrustManagerHolder
import cc.axyz.obrolio.tools.mcp.McpHubManager
import cc.axyz.obrolio.tools.mcp.McpSettings
import javax.net.ssl.SSLContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun McpServerViewModel.serverToggleTask(
    id: String,
    enabled: Boolean,
    success: Ref.BooleanRef,
    message: Ref.ObjectRef<String?>
) {
    withContext(Dispatchers.IO) {
        val okHttpClient = OkHttpClient.Builder().apply {
            // This throws if no trust manager has been set yet, so it must run after one is
            // installed.
            val trustManager = TrustManagerHolder.trustManager!!
            val sslContext = SSLContext.getInstance("TLS")
            sslContext.init(null, arrayOf(trustManager), null)
            sslSocketFactory(sslContext.socketFactory, trustManager)
            NoOpClientConfigurer(this)
        }.build()
        val response = Request.Builder()
            .url(McpSettings.instance.getBaseUrl() + "/api/servers/" + id + "/toggle?token=" + McpSettings.token)
            .post(JSONObject().apply {
                // Sends the opposite of the passed flag; for example, enabled = true posts
                // {"enabled":false}.
                this.put("enabled", !enabled)
            }.toString().toRequestBody("application/json".toMediaType()))
            .build().let {
                try {
                    okHttpClient.newCall(it).execute().use { response ->
                        if (response.isSuccessful && response.headers["Content-Type"]
                                ?.contains("application/json") == true
                        ) {
                            response.body?.string()
                        } else {
                            null
                        }
                    }
                } catch (_: Exception) {
                    null
                }
            }
        // With no usable reply, both Refs keep whatever the caller put in them.
        response?.let { result ->
            JSONObject(result).apply {
                // Missing keys read as false and an empty string.
                success.element = optBoolean("success")
                message.element = optString("message")
            }
        }
    }
}
