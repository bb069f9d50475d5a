package cc.axyz.obrolio.tools

import cc.axyz.obrolio.adapter.model.Plugin
import com.google.gson.Gson
import java.io.File
import java.io.FileOutputStream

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
}
