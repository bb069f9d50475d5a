/*
 * Builds the MCP market list. loadMarket collects the names of servers already on the hub and
 * fetches the market resource on the IO dispatcher. It hands the resource's data array to
 * marketItems, and the result replaces mutableItems. marketItems turns each entry into a
 * MarketItem and picks one installation config, wrapped as an mcpServers JSON snippet keyed by the
 * entry name. A failed or empty fetch leaves mutableItems as it was.
 */
package cc.axyz.obrolio.ui.model

import androidx.compose.ui.graphics.Color
import cc.axyz.obrolio.tools.PluginResourceSync
import cc.axyz.obrolio.tools.mcp.McpSettings
import cc.axyz.obrolio.ui.screens.MarketItem
import cc.axyz.obrolio.ui.screens.ToolsItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun McpMarketViewModel.loadMarket() {
        // Installed state is matched by comparing a server name with a market entry name.
        val installedIds = mutableSetOf<String>()
        val installed = McpSettings.hubManager.fetchServers()
        for (s in installed) {
            installedIds.add(s.name)
        }

        var arr: JSONArray? = null
        try {
            val raw = withContext(Dispatchers.IO) { PluginResourceSync().fetchResourceList("mcp_market", false) }
            if (raw != null) arr = JSONObject(raw).optJSONArray("data")
        } catch (_: Exception) {}
        // A fetch or parse failure, or a body without a data array, ends here and keeps the
        // current items.
        if (arr == null) return
        mutableItems.value = marketItems(arr, installedIds, itemColors)
}

/**
 * The market's entries (resource type mcp_market) as market items, tinted from itemColors and
 * flagged installed when their name is in installedIds.
 */
internal fun marketItems(arr: JSONArray, installedIds: Set<String>, itemColors: List<Long>): List<MarketItem> {
        val list = mutableListOf<MarketItem>()
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i)
            val tags = obj.optJSONArray("tags")
            // Only the first tag becomes the category, and an entry with no tags gets an empty
            // string.
            val cat = if (tags != null) tags.optString(0) else ""
            val name = obj.optString("name")
            var mcpServersJson = ""
            val install = obj.optJSONObject("installations")
            if (install != null) {
                val keys: Iterator<String> = install.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val value = install.getJSONObject(key)
                    val recommended = value.optBoolean("recommended")
                    val type = value.optString("type")
                    // Any type outside these three transports is removed from the config rather
                    // than copied through.
                    if (type != "stdio" && type != "streamable-http" && type != "sse") {
                        value.remove("type")
                    }
                    // A recommended installation wins and stops the scan. Otherwise the first one
                    // in keys() order is kept. For example, keys a, b (recommended) give b, and
                    // keys a, c give a.
                    if (recommended) {
                        value.remove("recommended")
                        value.remove("description")
                        val root = JSONObject()
                        val servers = JSONObject()
                        servers.put(name, value)
                        root.put("mcpServers", servers)
                        mcpServersJson = root.toString()
                        break
                    }
                    if (mcpServersJson.isEmpty()) {
                        value.remove("description")
                        val root = JSONObject()
                        val servers = JSONObject()
                        servers.put(name, value)
                        root.put("mcpServers", servers)
                        mcpServersJson = root.toString()
                    }
                }
            }
            val tools = mutableListOf<ToolsItem>()
            val toolsArr = obj.optJSONArray("tools")
            if (toolsArr != null) {
                for (j in 0 until toolsArr.length()) {
                    val t = toolsArr.optJSONObject(j)
                    tools.add(ToolsItem(id = t.optString("name"), title = t.optString("name"), description = t.optString("description")))
                }
            }
            val id = obj.optString("name")
            // The initial is the uppercased first character of display_name, or a space when that
            // name is empty.
            list.add(MarketItem(
                id = id,
                initial = obj.optString("display_name").firstOrNull()?.uppercaseChar() ?: ' ',
                title = obj.optString("display_name"),
                tag = cat,
                description = obj.optString("description"),
                circleColor = Color(itemColors[i % itemColors.size]),
                installed = installedIds.contains(id),
                url = obj.optString("homepage"),
                tools = tools,
                toolsFetched = true,
                installJson = mcpServersJson
            ))
        }
        // Sorting happens after coloring, so colors follow feed order, not title order.
        if (list.size > 1) list.sortBy { it.title }
        return list
}
