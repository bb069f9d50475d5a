package cc.axyz.obrolio.fragment

import android.content.DialogInterface
import cc.axyz.obrolio.adapter.model.Plugin
import cc.axyz.obrolio.iot.core.PluginRegistry
import cc.axyz.obrolio.plugin.util.PluginInstaller
import java.io.File

/**
 * Positive button of the uninstall dialog: stops the plugin, deletes its folder in the rootfs, drops
 * it from the registry and marks its row as not installed.
 */
class ConfirmUninstallListener(
    private val fragment: PluginStoreFragment,
    private val plugin: Plugin
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        PluginInstaller.stopThing(plugin.id)
        File(fragment.requireContext().filesDir, "alpine/rootfs/plugins/${plugin.id}").deleteRecursively()
        // The install loaded it into the registry (PluginLoader); it leaves with its files.
        PluginRegistry.pluginsByName.values.removeAll { it.pluginId == plugin.id }
        val index = fragment.pluginsByName[plugin.id]?.first ?: return
        fragment.safePlugins[index].isInstalled = false
        fragment.pluginsByName[plugin.id] = Pair(index, false)
        fragment.adapter.notifyItemChanged(index)
    }
}
