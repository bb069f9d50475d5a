/*
 * Fetches the MCP server map from the settings endpoint and returns data.mcpServers, or null on
 * any failure. It builds an OkHttp client around the trust manager from TrustManagerHolder, then
 * runs a blocking GET that carries the token as a query parameter.
 */
package cc.axyz.obrolio.ui.model

import cc.axyz.obrolio.security.NoOpClientConfigurer
import cc.axyz.obrolio.security.TrustManagerHolder
import cc.axyz.obrolio.tools.mcp.McpHubManager
import cc.axyz.obrolio.tools.mcp.McpSettings
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import javax.net.ssl.SSLContext

/**
 * 拉取 /api/settings 中的 data.mcpServers（服务名 → JSON 配置）。
 */
internal object McpSettingsFetcher {
    suspend fun fetch(): JSONObject? {
        // The !! throws NullPointerException if no trust manager has been installed before fetch
        // is called.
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
            .url("${McpSettings.instance.getBaseUrl()}/api/settings?token=${McpSettings.token}")
            .build()

        // A non-2xx status, a Content-Type without application/json, a missing body or any thrown
        // exception all become null, so callers cannot tell these failures apart.
        val raw = try {
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@use null
                val ct = resp.headers["Content-Type"]
                if (ct?.contains("application/json") != true) return@use null
                resp.body?.string()
            }
        } catch (e: Exception) {
            null
        } ?: return null

        // A 2xx JSON response with a malformed body still throws JSONException here, because this
        // line is outside the try.
        val json = JSONObject(raw)
        // This is null when data or data.mcpServers is absent or is not an object.
        return json.optJSONObject("data")?.optJSONObject("mcpServers")
    }
}
