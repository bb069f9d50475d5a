/*
 * Runs the plugin's main.sh with the info argument, working in the plugin's own folder, through
 * PluginInstaller.runProot. It passes the dialog along and returns that call's string result.
 */
package cc.axyz.obrolio.plugin.util

import android.app.ProgressDialog
import android.content.Context
import cc.axyz.obrolio.adapter.model.Plugin

class PluginInfoAction(
    private val context: Context,
    private val plugin: Plugin,
    private val dialog: ProgressDialog
) {
    suspend operator fun invoke(): String {
        return PluginInstaller.runProot(
            context = context,
            prootArgs = listOf("ash", "/plugins/${plugin.id}/main.sh", "info"),
            progressDialog = dialog,
            prootCwd = "/plugins/${plugin.id}"
        )
    }
}
