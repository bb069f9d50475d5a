/*
 * Opens a plugin's settings screen from a background thread. It first loads the plugin from disk
 * if its registry entry exists but is not loaded. It then polls the RPC client for the plugin's
 * config. Back on the main thread, it shows a failure toast or pushes a PluginSettingFragment that
 * carries the config as a JSON string. launch suspends, so the caller must provide the coroutine
 * scope.
 */
package cc.axyz.obrolio.fragment

import android.os.Bundle
import android.widget.Toast
import cc.obrolio.R
import cc.axyz.obrolio.adapter.model.Plugin
import cc.axyz.obrolio.iot.core.PluginRegistry
import cc.axyz.obrolio.rpc.PluginRpcClient
import cc.axyz.obrolio.tools.PluginLoader
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

class PluginSettingsLauncher(private val plugin: Plugin, private val fragment: PluginStoreFragment) {
    suspend fun launch() {
        withContext(Dispatchers.IO) {
            // Load the plugin once its thing shows up, if it is installed on disk but not loaded yet
            PluginRegistry.forEachPlugin { _, thing ->
                if (thing.pluginId == plugin.id) {
                    // A null context means the fragment is detached, so loading is skipped for
                    // this entry.
                    val context = fragment.context
                    if (context != null && !thing.loaded &&
                        File(context.filesDir, "alpine/rootfs/plugins/" + thing.pluginId + "/info.json").exists()
                    ) {
                        // Runs only for an unloaded entry whose info.json exists under the app's
                        // files directory.
                        PluginLoader.loadPlugin(context, thing.pluginId)
                    }
                }
            }
            // Ask the plugin for its settings, up to 10 tries 100 ms apart
            var settings: JSONObject? = null
            // A delay follows every failed try, so ten misses wait about 1000 ms in total before
            // the failure toast.
            for (attempt in 0 until 10) {
                // Only the pair's second value is used, and null counts as not ready yet.
                settings = PluginRpcClient.sharedInstance.getPluginConfig(plugin.name).second
                if (settings != null) break
                delay(100L)
            }
            // Copying the var into a val lets the compiler smart-cast it to non-null inside the
            // lambdas below.
            val result = settings
            if (result == null) {
                // Toasts and fragment transactions must run on the main thread, so both branches
                // switch to it.
                withContext(Dispatchers.Main) {
                    Toast.makeText(fragment.context, "打开设置失败: " + plugin.name, Toast.LENGTH_SHORT).show()
                }
            } else {
                result.toString()
                withContext(Dispatchers.Main) {
                    Toast.makeText(fragment.context, "打开设置: " + plugin.name, Toast.LENGTH_SHORT).show()
                    val transaction = fragment.parentFragmentManager.beginTransaction()
                        // 2130772016-19 (0x7f010030-33): the anims at entries 0x30-0x33, navigation's defaults (aapt v1 gives anim another type id)
                        .setCustomAnimations(R.anim.nav_default_enter_anim, R.anim.nav_default_exit_anim, R.anim.nav_default_pop_enter_anim, R.anim.nav_default_pop_exit_anim)
                    val settingFragment = PluginSettingFragment()
                    // The settings fragment receives the name, the title and the config under
                    // these keys.
                    settingFragment.arguments = Bundle().apply {
                        putString("PluginName", plugin.name)
                        putString("PluginTitle", plugin.title)
                        putString("Settings", result.toString())
                    }
                    // Replacing the activity's content root and adding the transaction to the back
                    // stack lets Back return to the store.
                    transaction.replace(android.R.id.content, settingFragment, "PluginSettingFragment")
                        .addToBackStack("PluginSettingFragment").commit()
                }
            }
        }
    }
}
