/*
 * Shows a confirmation dialog before a plugin is uninstalled. Confirming hands the plugin to
 * ConfirmUninstallListener, and cancelling only closes the dialog.
 */
package cc.axyz.obrolio.fragment

import cc.axyz.obrolio.adapter.model.Plugin
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Implementing (Plugin) -> Unit lets an instance be passed wherever a plugin callback lambda is
 * expected.
 */
class UninstallPluginDialog(private val fragment: PluginStoreFragment) : (Plugin) -> Unit {
    override fun invoke(plugin: Plugin) {
        MaterialAlertDialogBuilder(fragment.requireContext())
            .setTitle("卸载插件").setMessage("确定要卸载插件 " + plugin.title + " 吗？\n卸载后，插件数据将被清空。")
            .setPositiveButton("确定", ConfirmUninstallListener(fragment, plugin)).setNegativeButton("取消", null)
            .create().show()
    }
}
