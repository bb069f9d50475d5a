package cc.axyz.obrolio.fragment

import android.os.Bundle
import android.widget.Toast
import cc.axyz.obrolio.adapter.model.Plugin
import cc.axyz.obrolio.iot.core.PluginRegistry
import cc.axyz.obrolio.plugin.util.PluginInstaller
import cc.axyz.obrolio.rpc.PluginRpcClient
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

class PluginSettingsLauncher(private val plugin: Plugin, private val fragment: PluginStoreFragment) {
    suspend fun launch() {
        withContext(Dispatchers.IO) {
            // Load the plugin once its thing shows up, if it is installed on disk but not loaded yet
            PluginRegistry.addThingListener { _, thing ->
                if (thing.pluginId == plugin.id) {
                    val context = fragment.context
                    // The loaded check avoids a second load, and info.json confirms the files are
                    // installed.
                    if (context != null && !thing.loaded &&
                        File(context.filesDir, "alpine/rootfs/plugins/" + thing.pluginId + "/info.json").exists()
                    ) {
                        PluginInstaller.loadPlugin(context, thing)
                    }
                }
            }
            // Ask the plugin for its settings, up to 10 tries 100 ms apart
            var settings: JSONObject? = null
            // Waits up to about one second in all: ten requests, with 100 ms after each one that
            // returns no settings.
            for (attempt in 0 until 10) {
                settings = PluginRpcClient.instance.getPluginSettings(plugin.name).second
                if (settings != null) break
                delay(100L)
            }
            val result = settings
            if (result == null) {
                // Toasts and fragment transactions must run on the main thread, so results hop
                // back from IO here.
                withContext(Dispatchers.Main) {
                    Toast.makeText(fragment.context, "打开设置失败: " + plugin.name, Toast.LENGTH_SHORT).show()
                }
            } else {
                result.toString()
                withContext(Dispatchers.Main) {
                    Toast.makeText(fragment.context, "打开设置: " + plugin.name, Toast.LENGTH_SHORT).show()
                    val transaction = fragment.parentFragmentManager.beginTransaction()
                        .setCustomAnimations(2130772016, 2130772018, 2130772017, 2130772019)
                    val settingFragment = PluginSettingFragment()
                    settingFragment.arguments = Bundle().apply {
                        putString("PluginName", plugin.name)
                        putString("PluginTitle", plugin.title)
                        // Bundles cannot hold a JSONObject, so the settings travel as a JSON
                        // string.
                        putString("Settings", result.toString())
                    }
                    // Replacing android.R.id.content covers the whole screen; the back stack entry
                    // lets Back return here.
                    transaction.replace(android.R.id.content, settingFragment, "PluginSettingFragment")
                        .addToBackStack("PluginSettingFragment").commit()
                }
            }
        }
    }
}
