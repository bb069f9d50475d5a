package cc.axyz.obrolio.tools

import cc.axyz.obrolio.adapter.model.Plugin
import com.google.gson.Gson
import java.io.File
import java.io.FileOutputStream

// Writing install.json is how an installed plugin is kept.
typealias PluginSerializer = PluginInstallWriter

class PluginInstallWriter(
    private val pluginInstall: File,
    private val plugin: Plugin,
) {
    fun write() {
        val installFile = File(pluginInstall, "install.json")
        // Overwrites any existing install.json with the plugin serialised by Gson.
        FileOutputStream(installFile).use { fos ->
            fos.write(Gson().toJson(plugin).toByteArray())
            fos.flush()
        }
    }

    /**
     * Writes install.json and gives back the plugin it holds.
     */
    fun serialize(): Plugin {
        write()
        return plugin
    }
}
