/*
 * Registers three app tools with instance: operate, list and list-permission. All three wrap the
 * same BoardRegistry.defaultConfig value. When defaultConfig is null, none of them is registered.
 */
package cc.axyz.obrolio.mcp

import cc.axyz.obrolio.mcp.board.BoardRegistry

object AppToolsRegistration:(BoardRegistry)->Unit {
    override fun invoke(board: BoardRegistry) {
        // Each tool later casts this one shared object to InstalledAppsProvider when it is called.
        BoardRegistry.defaultConfig?.let {
            instance.registerTool(
                "self.app.operate",
                """
                    Operate the app. Use this tool after the user asks you to open an app,or close an app.
                    Args:
                      `appName`: The name of the app.
                      `action`: The action to perform on the app. Possible values: 'open', 'close'.
                    Return:
                      A JSON object that provides the operation result.
                """.trimIndent(),
                PropertySet(
                    listOf(
                        Property("appName", PropertyType.STRING),
                        Property("action", PropertyType.STRING)
                    )
                ),
                AppOperateTool(it)
            )
            // AppListTool turns the 1-based page argument into an offset, 20 apps per page.
            instance.registerTool(
                "self.app.list",
                """
                    Get the list of installed apps.
                    Args:
                      `page`: The page number to retrieve. Starts from 1.
                    Return:
                      A JSON object that provides the list of installed apps.
                """.trimIndent(),
                PropertySet(
                    listOf(
                        Property("page", PropertyType.INTEGER)
                    )
                ),
                AppListTool(it)
            )
            // This tool takes no arguments, so its PropertySet is empty. When called, it forces a
            // refresh of the app list with reauthentication.
            instance.registerTool(
                "self.app.list.permission",
                """
                    Request permission to get the list of installed apps.
                    Return:
                      A JSON object that provides the permission request result.
                """.trimIndent(),
                PropertySet(listOf()),
                PermissionRequestTool(it)
            )
        }

    }
}
