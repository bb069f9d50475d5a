/*
 * Loads one installed plugin by id from the rootfs plugins folder. Its info.json becomes a plugin
 * object, and the optional install.json is attached as extra info. The plugin is then registered
 * by name and started when enabled. Returns true only when info.json exists and all of these steps
 * succeed.
 */
package cc.axyz.obrolio.tools

import android.content.Context
import cc.axyz.obrolio.iot.core.PluginRegistry
import cc.axyz.obrolio.plugin.util.PluginInstaller
import com.google.common.util.concurrent.w_2
import java.io.File
import java.io.PrintStream
import org.json.JSONObject
import unnamed.StringUtils

object PluginLoader {

    @JvmStatic
    fun loadPlugin(context: Context?, id: String): Boolean {
        // A null context yields no files directory, and the method returns false.
        val filesDir = context?.let { it.filesDir }
        if (filesDir != null) {
            val pluginFile = File(filesDir, StringUtils.join("alpine/rootfs/plugins/", id, "/info.json"))
            if (pluginFile.exists()) {
                try {
                    val newPlugin = w_2.remotePluginFromInfo(JSONObject(pluginFile.readText()))
                    newPlugin.pluginId = id
                    val installJsonFile = File(filesDir, "alpine/rootfs/plugins/$id/install.json")
                    var installJson: JSONObject? = null
                    if (installJsonFile.exists()) {
                        try {
                            installJson = JSONObject(installJsonFile.readText())
                        } catch (_: Exception) {
                        }
                    }
                    newPlugin.extraInfo = installJson
                    val mutableMap = PluginRegistry.pluginsByName // the map the registry reads (was getPluginsByType())
                    // Entries are keyed by name, so this replaces any registered plugin with the
                    // same name.
                    mutableMap.put(newPlugin.name, newPlugin)
                    if (newPlugin.enabled) {
                        val appContext = context!!.applicationContext
                        PluginInstaller.startThing(appContext, newPlugin)
                    }
                    return true
                } catch (e: Exception) {
                    val out: PrintStream = System.out
                    out.println("Error loading plugin from " + pluginFile.absolutePath + ": " + e)
                    e.printStackTrace()
                    return false
                }
            }
        }
        return false
    }
}
