/*
 * Installs or reconfigures an MCP server from a market item's JSON of the form
 * {"mcpServers":{name:{...}}}. Install reads the first entry's command, url, type, args and env
 * and passes them to McpSettings.addServer. Configure sends that entry to ServerConfigUpdater on
 * the IO dispatcher. On success, both mark the matching item installed with the JSON text, and
 * both report the outcome in a toast.
 */
package cc.axyz.obrolio.ui.model

import android.widget.Toast

import cc.obrolio.ObroLioApplication
import cc.axyz.obrolio.tools.mcp.McpSettings
import cc.axyz.obrolio.ui.screens.MarketItem

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun McpMarketViewModel.installMcpServer(
    json: String,
    item: MarketItem,
) {
    // Malformed text makes this constructor throw JSONException, which is not caught here and
    // reaches the caller.
    val root = JSONObject(json)
    val servers = root.optJSONObject("mcpServers")
    // Only the first server entry is installed
    val key = servers?.keys()?.takeIf { it.hasNext() }?.next()

    if (key == null || servers == null) {
        Toast.makeText(ObroLioApplication.instance.get(), "安装失败: 缺少服务器信息", Toast.LENGTH_LONG).show()
        return
    }

    val serverCfg = servers.getJSONObject(key)
    // optString yields an empty string for a missing key, so absent fields are stored as "".
    val command = serverCfg.optString("command") ?: ""
    val url = serverCfg.optString("url") ?: ""
    val type = serverCfg.optString("type") ?: ""

    val argsJsonArray = serverCfg.optJSONArray("args")
    val argsList = argsJsonArray?.let {
        // For example, "args":["-y","pkg"] becomes a two-element list in the same order.
        List(it.length()) { i -> it.getString(i) }
    }

    val envJson = serverCfg.optJSONObject("env")
    val envMap = envJson?.let {
        val map = mutableMapOf<String, String>()
        val keys = it.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            map[k] = it.getString(k)
        }
        map
    }

    val (success, msg) = McpSettings.addServer(
        name = key,
        command = command,
        url = url,
        type = type,
        args = argsList ?: emptyList(),
        env = envMap ?: emptyMap()
    )

    if (success) {
        // A new list is assigned so the StateFlow emits a change, and only the item with the same
        // id is replaced.
        mutableItems.value = mutableItems.value.map {
            if (it.id == item.id) it.markInstalled(json) else it
        }
        Toast.makeText(ObroLioApplication.instance.get(), "安装成功✅", Toast.LENGTH_LONG).show()
    } else {
        Toast.makeText(ObroLioApplication.instance.get(), "安装失败❌: $msg", Toast.LENGTH_LONG).show()
    }
}

/**
 * Saves an installed server's edited {"mcpServers":{name:{...}}} to the hub (PUT, as the server
 * list's editor does) and keeps the text on the item.
 */
suspend fun McpMarketViewModel.configureMcpServer(json: String, item: MarketItem) {
    val servers = JSONObject(json).optJSONObject("mcpServers")
    // Without a server entry this returns silently, with no toast, unlike installMcpServer.
    val key = servers?.keys()?.takeIf { it.hasNext() }?.next() ?: return
    var success = false
    var error = ""
    // The result is read only after withContext returns, so the callback's values count only if
    // update invokes it within this block.
    withContext(Dispatchers.IO) {
        // The body sent is {"name":key,"config":{...}}, where config is the entry's object
        // unchanged.
        ServerConfigUpdater.update(key, JSONObject().put("name", key).put("config", servers.getJSONObject(key))) { ok, message ->
            success = ok
            error = message ?: ""
        }
    }
    if (success) {
        mutableItems.value = mutableItems.value.map { if (it.id == item.id) it.markInstalled(json) else it }
        Toast.makeText(ObroLioApplication.instance.get(), "设置成功", Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(ObroLioApplication.instance.get(), "设置失败: $error", Toast.LENGTH_SHORT).show()
    }
}
