package cc.axyz.obrolio.ui.model

import app.plugins.HttpClientProvider
import cc.axyz.obrolio.security.DeviceConfig
import cc.axyz.obrolio.tools.mcp.McpSettings
import cc.axyz.obrolio.ui.screens.MarketItem
import kotlinx.coroutines.runBlocking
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
        val client = HttpClientProvider()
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
