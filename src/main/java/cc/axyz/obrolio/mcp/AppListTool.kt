/*
 * Serves one page of the user's installed apps as a JSON string. It reads the 1-based page
 * argument, fetches the apps from the board object cast to InstalledAppsProvider, and slices them
 * into pages of 20 entries. A list shorter than three apps returns a failure asking for permission
 * instead.
 */
package cc.axyz.obrolio.mcp

import cc.axyz.obrolio.mcp.board.BoardMarkerA
import cc.axyz.obrolio.mcp.board.InstalledAppsProvider
import org.json.JSONObject

class AppListTool(
    private val appManager: BoardMarkerA
): (PropertySet)-> McpValue  {
    override fun invoke(propertyList: PropertySet): McpValue {
        val page = propertyList["page"].getValue<Int>()
        // A list this short is taken as missing permission to read installed apps
        return (appManager as InstalledAppsProvider).getUserApps()
            .takeIf { it.size >= 3 }
            ?.let { apps ->
                val pageSize = 20
                // Page 3 starts at offset 40. On a 45-app list, page 0 clamps from -20 to 0, and
                // page 5 clamps from 80 to 45, which yields an empty slice.
                val start = ((page - 1) * pageSize).coerceIn(0, apps.size)
                val end = minOf(start + pageSize, apps.size)
                val json = apps.subList(start, end).joinToString(", ") { (pkg, name) ->
                    "{\"name\": ${JSONObject.quote(name)}, \"package\": \"$pkg\"}"
                }
                // totalPages rounds up, so 45 apps give (45 + 19) / 20 = 3.
                StringValue("{\"success\": true, \"apps\": [${json}], \"total\": ${apps.size}, \"pageSize\": $pageSize, \"currentPage\": $page, \"totalPages\": ${(apps.size + pageSize - 1) / pageSize}} ")
            }
            ?: StringValue("{\"success\": false, \"message\": \"No Permission get installed apps,Please enable permission in the app\"}")
    }
}
