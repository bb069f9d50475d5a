package cc.axyz.obrolio.fragment

import cc.axyz.obrolio.adapter.model.Plugin
import cc.axyz.obrolio.plugin.util.PluginInstaller
import cc.axyz.obrolio.tools.PluginLoader
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Installs a plugin archive picked from the store's toolbar menu; the installed plugin is added
 * to the list as a new row.
 */
class InstallPluginCoroutine(
    private val fragment: PluginStoreFragment,
    private val plugin: Plugin,
    private val file: File
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // A null first means failure; the installer has already shown the error dialog.
        val context = fragment.requireContext()
        val installed = PluginInstaller.installPlugin(context, plugin, file).first ?: return
        // The installed plugin joins the registry (and starts if it is enabled) from its info.json.
        withContext(Dispatchers.IO) { PluginLoader.loadPlugin(context, installed.id) }
        installed.isInstalled = true
        fragment.safePlugins.add(installed)
        fragment.pluginsByName[installed.id] = Pair(fragment.safePlugins.size - 1, true)
        fragment.adapter.notifyItemInserted(fragment.safePlugins.size - 1)
    }
}
