/*
 * Opens or closes an app named by the caller. The action argument picks launchApp or stopApp on
 * the board object cast to InstalledAppsProvider, and that call is handed to instance.operateApp
 * as a lambda over a package name.
 */
package cc.axyz.obrolio.mcp

import cc.axyz.obrolio.mcp.board.BoardMarkerA
import cc.axyz.obrolio.mcp.board.InstalledAppsProvider

class AppOperateTool(
    private val appManager: BoardMarkerA
): (PropertySet)-> McpValue {
    override fun invoke(propertyList: PropertySet): McpValue {
        val appName = propertyList["appName"].getValue<String>()
        val action = propertyList["action"].getValue<String>()

        // Matching is exact and case-sensitive, so "Open" falls into the failure branch.
        return when (action) {
            "open" -> {
                instance.operateApp(appManager, appName) { packageName ->
                    (appManager as InstalledAppsProvider).launchApp(packageName)
                }
            }
            "close" -> {
                instance.operateApp(appManager, appName) { packageName ->
                    (appManager as InstalledAppsProvider).stopApp(packageName)
                }
            }
            else -> {
                StringValue("{\"success\": false, \"message\": \"Invalid action, allowed: 'open', 'close'\"}")
            }
        }
    }

}
