/*
 * Asks the user to confirm deleting an agent in a Material dialog that names the plugin's title.
 * The confirm button's listener is built by l_2 from the fragment, the plugin and the value 1.
 */
package cc.axyz.obrolio.fragment

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import cc.axyz.obrolio.adapter.model.Plugin

internal class ConfirmDeleteAgentAction(
    val fragment: AgentStoreFragment
) : Function1<Plugin, Unit> {

    override fun invoke(
        plugin: Plugin
    ) {
        // requireContext throws if the fragment is not attached, so this must run only while it
        // is.
        MaterialAlertDialogBuilder(fragment.requireContext())
            .setTitle("⚠️ 删除智能体")
            .setMessage("确定要删除智能体 ${plugin.title} 吗？\n删除后，智能体数据将被清空。")
            .setPositiveButton("确定", androidx.media3.ui.l_2(fragment, plugin, 1))
            .setNegativeButton("取消", null)
            .create().show()
    }
}
