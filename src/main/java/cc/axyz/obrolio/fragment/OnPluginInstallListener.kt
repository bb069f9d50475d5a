/*
 * A callback invoked with a store Plugin. It launches a coroutine on the store fragment's
 * lifecycleScope. Inside, it runs PluginInstaller, loads the result through PluginLoader on the IO
 * dispatcher, and finally replaces the plugin's row in the store on the main thread. Exceptions
 * are printed and the list is left unchanged.
 */
package cc.axyz.obrolio.fragment

import androidx.lifecycle.lifecycleScope
import cc.axyz.obrolio.adapter.model.Plugin
import cc.axyz.obrolio.plugin.util.PluginInstaller
import cc.axyz.obrolio.tools.PluginLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class OnPluginInstallListener(
    private val fragment: PluginStoreFragment
) : (Plugin) -> Unit {
    override fun invoke(plugin: Plugin) {
        fragment.lifecycleScope.launch {
            // A plugin with no download URL is ignored without any message.
            val sourceUrl = plugin.downloadUrl.takeIf { it.isNotEmpty() } ?: return@launch
            try {
                withContext(Dispatchers.IO) {
                }

                // Stops if the fragment has already detached from its context.
                val context = fragment.context ?: return@launch
                // Downloads, unpacks and initialises the plugin; null means it failed (already shown).
                val installed = PluginInstaller.installPlugin(context, plugin, null).first ?: return@launch
                // The installed plugin joins the registry (and starts if it is enabled) from its info.json.
                withContext(Dispatchers.IO) { PluginLoader.loadPlugin(context, installed.id) }

                withContext(Dispatchers.Main) {
                    // pluginsByName maps a plugin id to a pair of (list index, installed flag). An
                    // id that is missing leaves the store list untouched.
                    val index = fragment.pluginsByName[plugin.id]?.first ?: return@withContext
                    installed.isInstalled = true
                    installed.isUpdate = false
                    // The row is replaced with the installed plugin object, and its flags are
                    // updated so the adapter draws it as installed and current.
                    fragment.safePlugins[index] = installed
                    fragment.pluginsByName[plugin.id] = Pair(index, true)
                    fragment.adapter.notifyItemChanged(index)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
