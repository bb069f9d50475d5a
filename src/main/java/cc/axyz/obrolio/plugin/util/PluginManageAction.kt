/*
 * Runs plugin_manage.sh with the plugin id and a caller-supplied action string from the root
 * directory through PluginInstaller.runProot, returning that call's string result.
 */
package cc.axyz.obrolio.plugin.util

import android.app.ProgressDialog
import android.content.Context
import cc.axyz.obrolio.adapter.model.Plugin

class PluginManageAction(
    private val context: Context,
    private val plugin: Plugin,
    private val action: String,
    private val dialog: ProgressDialog
) {
    suspend operator fun invoke(): String {
        return PluginInstaller.runProot(
            context = context,
            prootArgs = listOf("ash", "/sbin/plugin_manage.sh", plugin.id, action),
            progressDialog = dialog,
            prootCwd = "/"
        )
    }
}
