package cc.axyz.obrolio.fragment

import android.content.DialogInterface
import cc.axyz.obrolio.adapter.model.Plugin
import cc.axyz.obrolio.plugin.util.PluginInstaller
import java.io.File

/**
 * Positive button of the uninstall dialog: stops the plugin, deletes its folder in the rootfs and
 * marks its row as not installed.
 */
class ConfirmUninstallListener(
    private val fragment: PluginStoreFragment,
    private val plugin: Plugin
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        PluginInstaller.stopThing(plugin.id)
        File(fragment.requireContext().filesDir, "alpine/rootfs/plugins/${plugin.id}").deleteRecursively()
        val index = fragment.pluginsByName[plugin.id]?.first ?: return
        fragment.safePlugins[index].isInstalled = false
        fragment.pluginsByName[plugin.id] = Pair(index, false)
        fragment.adapter.notifyItemChanged(index)
    }
}
