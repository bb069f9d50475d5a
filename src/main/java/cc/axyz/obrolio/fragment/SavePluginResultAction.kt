/*
 * Saves the named plugin's configuration through the shared RPC client on the IO dispatcher, shows
 * a toast with success or the failure text, then navigates back when the host is a
 * SettingsActivity.
 */
package cc.axyz.obrolio.fragment

import android.widget.Toast
import cc.axyz.obrolio.activity.SettingsActivity
import cc.axyz.obrolio.rpc.PluginRpcClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object SavePluginResultAction {
    suspend fun save(fragment: PluginSettingFragment) {
        val pluginName = fragment.pluginName
        val success =
            withContext(Dispatchers.IO) {
                PluginRpcClient.sharedInstance.savePluginConfig(pluginName)
            }
        // first holds the result flag and second the text appended to the failure toast.
        if (success.first) {
            // requireContext needs the fragment still attached after the IO call returns.
            Toast.makeText(
                fragment.requireContext(),
                "保存成功",
                Toast.LENGTH_SHORT,
            ).show()
        } else {
            Toast.makeText(
                fragment.requireContext(),
                "保存失败: " + success.second,
                Toast.LENGTH_SHORT,
            ).show()
        }
        // Navigation happens after both success and failure.
        if (fragment.activity is SettingsActivity) {
            (fragment.activity as SettingsActivity).navigateBack()
        }
    }
}
