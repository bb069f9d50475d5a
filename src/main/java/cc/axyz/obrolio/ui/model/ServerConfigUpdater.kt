/*
 * Sends one server's configuration as a JSON PUT to /api/servers/{name} and reports the outcome
 * through onResult instead of a return value. The client is built the same way as in
 * McpSettingsFetcher, and the call blocks the calling thread.
 */
package cc.axyz.obrolio.ui.model

import cc.axyz.obrolio.security.NoOpClientConfigurer
import cc.axyz.obrolio.security.TrustManagerHolder
import cc.axyz.obrolio.tools.mcp.McpHubManager
import cc.axyz.obrolio.tools.mcp.McpSettings
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import javax.net.ssl.SSLContext

/**
 * 更新单个服务配置（PUT /api/servers/{name}）。
 */
internal object ServerConfigUpdater {
    suspend fun update(
        name: String,
        config: JSONObject,
        onResult: (Boolean, String?) -> Unit,
    ) {
        // The !! throws NullPointerException if TrustManagerHolder has no trust manager yet.
        val trustManager = TrustManagerHolder.trustManager!!
        val builder = OkHttpClient.Builder()
            .sslSocketFactory(
                SSLContext.getInstance("TLS").apply {
                    init(null, arrayOf(trustManager), null)
                }.socketFactory,
                trustManager,
            )
        NoOpClientConfigurer.invoke(builder)
        val client = builder.build()

        val req = Request.Builder()
            .url("${McpSettings.instance.getBaseUrl()}/api/servers/$name?token=${McpSettings.token}")
            .put(config.toString().toRequestBody("application/json".toMediaType()))
            .build()

        // Any failure yields null, which calls onResult(false, null) and returns early, so the
        // response is never parsed.
        val json = try {
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@use null
                val ct = resp.headers["Content-Type"]
                if (ct?.contains("application/json") != true) return@use null
                resp.body?.string()
            }
        } catch (e: Exception) {
            null
        } ?: run { onResult(false, null); return }

        val obj = JSONObject(json)
        // optBoolean gives false when success is missing. optString gives an empty string, not
        // null, when message is missing, so null reaches the callback only from the failure path.
        onResult(obj.optBoolean("success", false), obj.optString("message"))
    }
}
