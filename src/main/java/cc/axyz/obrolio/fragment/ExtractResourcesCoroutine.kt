/*
 * Syncs one resource bundle into app storage, then makes the extracted busybox binary executable.
 */
package cc.axyz.obrolio.fragment

import android.content.Context
import cc.axyz.obrolio.tools.PluginResourceSync
import java.io.File

class ExtractResourcesCoroutine(private val context: Context) {
    suspend fun run() {
        val resources = listOf(
            Pair("alpine_resources_bundle", true)
        )
        PluginResourceSync.syncResources(context, null, resources)
        // Runs after the sync so the binary already exists.
        File("${context.filesDir}/alpine/rootfs","bin/busybox-static").setExecutable(true)
    }
}
