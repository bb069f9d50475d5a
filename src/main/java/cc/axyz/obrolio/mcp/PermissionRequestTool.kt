/*
 * Asks the board's InstalledAppsProvider to refresh its app list with reauthentication, blocking
 * the calling thread until that suspend call returns.
 */
package cc.axyz.obrolio.mcp

import cc.axyz.obrolio.mcp.board.BoardMarkerA
import cc.axyz.obrolio.mcp.board.InstalledAppsProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

class PermissionRequestTool(
    private val appManager: BoardMarkerA
): (PropertySet)-> McpValue  {
    override fun invoke(propertyList: PropertySet): McpValue {
        return try {
            runBlocking {
                (appManager as InstalledAppsProvider).refreshAppList(needsReauth = true)
            }
            StringValue("{\"success\": true}")
        } catch (e: Exception) {
            // JSONObject.quote escapes the message so the reply stays valid JSON. A null message
            // becomes the text null through the template.
            StringValue("{\"success\": false, \"message\": ${JSONObject.quote("${e.message}")}}")
        }
    }
}
