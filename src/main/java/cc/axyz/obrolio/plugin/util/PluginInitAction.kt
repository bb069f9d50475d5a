/*
 * Runs the shared plugin_init.sh script from the root directory through PluginInstaller.runProot,
 * passing the dialog along and returning that call's string result.
 */
package cc.axyz.obrolio.plugin.util

import android.app.ProgressDialog
import android.content.Context

class PluginInitAction(
    private val context: Context,
    private val dialog: ProgressDialog
) {
    suspend operator fun invoke(): String {
        return PluginInstaller.runProot(
            context = context,
            prootArgs = listOf("ash", "/sbin/plugin_init.sh"),
            progressDialog = dialog,
            prootCwd = "/"
        )
    }
}
