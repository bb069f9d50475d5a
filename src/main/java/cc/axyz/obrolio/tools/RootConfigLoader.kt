/*
 * Reads the server's .config.json under filesDir into a RootConfig with Gson, returning a default
 * RootConfig when the file is absent; malformed JSON makes Gson throw.
 */
package cc.axyz.obrolio.tools

import cc.obrolio.ObroLioApplication
import cc.axyz.obrolio.ui.model.server.RootConfig
import com.google.gson.Gson
import java.io.File

object RootConfigLoader {
    fun loadConfig(): RootConfig {
        val context = ObroLioApplication.instance.get()!!
        val configFile = File(context.filesDir, "proot/obrolio-esp32-server/opt/obrolio-esp32-server/data/.config.json")
        return if (configFile.exists()) {
            val configData = configFile.readText()
            Gson().fromJson(configData, RootConfig::class.java)
        } else RootConfig()
    }
}
