/*
 * When invoked, calls the callback with the negation of the server's isEnabled flag.
 */
package cc.axyz.obrolio.ui.screens

class ServerToggleAction(
    private val onCheckedChange: (Boolean) -> Unit,
    private val server: McpServer
) : () -> Unit {
    override fun invoke() = onCheckedChange(!server.isEnabled)
}
