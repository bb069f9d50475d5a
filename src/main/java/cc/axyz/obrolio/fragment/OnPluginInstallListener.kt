package cc.axyz.obrolio.fragment

import androidx.lifecycle.lifecycleScope
import cc.axyz.obrolio.adapter.model.Plugin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Install action for store items. The work is bound to the fragment's lifecycleScope and is
 * cancelled with it.
 */
class OnPluginInstallListener(
    private val fragment: PluginStoreFragment
) : (Plugin) -> Unit {
    override fun invoke(plugin: Plugin) {
        fragment.lifecycleScope.launch {
            // Plugins without a download URL are ignored.
            val sourceUrl = plugin.downloadUrl?.url ?: return@launch
            try {
                withContext(Dispatchers.IO) {
                }

                // Stops if the fragment is no longer attached.
                val context = fragment.context ?: return@launch

                withContext(Dispatchers.Main) {
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
