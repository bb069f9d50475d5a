package cc.axyz.obrolio.ui.model

import cc.axyz.obrolio.security.DeviceConfig
import cc.axyz.obrolio.security.NoOpClientConfigurer
import cc.axyz.obrolio.security.TrustManagerHolder
import cc.axyz.obrolio.tools.mcp.McpSettings
import cc.axyz.obrolio.ui.screens.MarketItem
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** The market's server list: null when the server gave no "data" array. */
class MagiServerList(val serverList: List<MarketItem>?)

/**
 * Client of the resource server at url. Its MCP market is the resource list of type mcp_market;
 * the entries already in the local hub are flagged installed. Blocking: call it off the main
 * thread. Throws on a network error or a refused request.
 */
class Ota(private val url: String) {

    fun getMagiServerList(): MagiServerList {
        val installedIds = runBlocking { McpSettings.hubManager.fetchServers() }.map { it.name }.toSet()
        val trustManager = TrustManagerHolder.trustManager!!
        val sslContext = SSLContext.getInstance("TLS").apply { init(null, arrayOf<TrustManager>(trustManager), null) }
        val client = OkHttpClient.Builder().apply {
            sslSocketFactory(sslContext.socketFactory, trustManager)
            NoOpClientConfigurer.invoke(this)
        }.build()
        val request = Request.Builder()
            .url("$url/api/weixin/obrolio/resources?uuid=${DeviceConfig.deviceUuid}&type=mcp_market")
            .build()
        val body = client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code}")
            response.body!!.string()
        }
        val data = JSONObject(body).optJSONArray("data") ?: return MagiServerList(null)
        return MagiServerList(marketItems(data, installedIds, McpSettings.colors))
    }
}
