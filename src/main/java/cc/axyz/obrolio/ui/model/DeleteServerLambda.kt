/*
 * Sends a DELETE for one server id to the hub and reports the outcome through two refs owned by
 * the caller. The request runs on the IO dispatcher. The refs are written only when a JSON body
 * comes back, so callers must preset them for the failure case.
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
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

internal suspend fun deleteServerRequest(id: String, success: Ref.BooleanRef, message: Ref.ObjectRef<String>) = withContext(Dispatchers.IO) {
        // The hub client validates certificates with the app's own trust manager.
        val trustManager = TrustManagerHolder.trustManager!!
        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(null, arrayOf(trustManager), null)
        val hubClient = OkHttpClient.Builder().apply {
            sslSocketFactory(sslContext.socketFactory, trustManager)
            NoOpClientConfigurer.invoke(this)
        }.build()
        val req = Request.Builder().url("${McpSettings.instance.getBaseUrl()}/api/servers/$id?token=${McpSettings.token}").delete().build()
        val json = try {
            hubClient.newCall(req).execute().use { r ->
                if (r.isSuccessful && r.headers["Content-Type"]?.contains("application/json") == true) r.body?.string() else null
            }
        } catch (_: Exception) { null }
        // A failed call, a non-2xx code, non-JSON content or an exception leaves success and
        // message unchanged.
        if (json == null) return@withContext
        val root = JSONObject(json)
        // A missing key yields false here and an empty string below.
        success.element = root.optBoolean("success")
        message.element = root.optString("message")
}
