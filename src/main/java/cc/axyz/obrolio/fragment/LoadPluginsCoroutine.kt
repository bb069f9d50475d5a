/*
 * Builds the plugin store list in three passes, all writing into the fragment's shared safePlugins
 * list and its pluginsByName map, which holds each id's list index and installed flag. First it
 * reads install.json from each installed plugin directory. Next it adds registered remote plugins
 * through ThingAddedListener. Last it merges the server plugin list, fetched on the IO dispatcher.
 * Every append or replacement notifies the adapter at the same index, so the list, the map and the
 * adapter must stay in step.
 */
package cc.axyz.obrolio.fragment

import android.view.View
import cc.axyz.obrolio.adapter.model.Plugin
import cc.axyz.obrolio.adapter.model.PluginList
import cc.axyz.obrolio.iot.core.PluginRegistry
import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class LoadPluginsCoroutine(private val fragment: PluginStoreFragment) {

    suspend fun run() {
        fragment.binding!!.loadingText.visibility = View.VISIBLE
        val context = fragment.context
        // 没有 context 时跳过本地插件扫描，直接请求服务器
        if (context != null) {
            val installDir = File(context.filesDir, "alpine/rootfs/plugins")
            // listFiles gives null for a missing or unreadable directory, which becomes an empty
            // list, so the local pass then does nothing.
            val installedDirs = installDir.listFiles()
                ?.filter { dir -> dir.isDirectory && File(dir, "install.json").exists() } ?: emptyList<File>()

            installedDirs.forEach { dir ->
                try {
                    val pluginInfo: Plugin = Gson().fromJson(
                        File(dir, "install.json").readText(),
                        Plugin::class.java
                    )
                    pluginInfo.isInstalled = true
                    pluginInfo.isUpdate = false


                    // A known id is replaced in place at its stored index, so the map entry stays
                    // valid.
                    val existingPair = fragment.pluginsByName[pluginInfo.id]
                    if (existingPair != null) {
                        val index = existingPair.first
                        fragment.safePlugins[index] = pluginInfo
                        fragment.adapter.notifyItemChanged(index)
                    } else {
                        fragment.safePlugins.add(pluginInfo)
                        // The plugin was just appended, so its index is size - 1: after adding to
                        // a 3-item list, size is 4 and the stored index is 3.
                        fragment.pluginsByName[pluginInfo.id] = Pair(fragment.safePlugins.size - 1, true)
                        fragment.adapter.notifyItemInserted(fragment.safePlugins.size - 1)
                        // Waits 50 ms after each insert, spacing out the adapter's insert
                        // notifications.
                        delay(50)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // Adds remote plugins whose ids are not yet mapped. This runs only when a context was
            // available.
            PluginRegistry.forEachPlugin(ThingAddedListener(fragment))
        }

        // After the search, execution returns to the caller's context, where the list and adapter
        // are updated.
        val pluginList = withContext(Dispatchers.IO) {
            FindServerCoroutine().find()
        }
        // A null or blank result means no server answered. The user is told, and the list is left
        // unchanged.
        if (pluginList.isNullOrBlank()) {
            PluginStoreFragment.showConfirmDialog(fragment, "服务器无响应，请检查网络连接或稍后再试")
            fragment.binding?.loadingText?.visibility = View.INVISIBLE
            return
        }
        try {
            val pluginListJson: PluginList = Gson().fromJson(
                pluginList,
                PluginList::class.java
            )

            pluginListJson.plugins.forEach { jsonPluginData->
                val existingPair = fragment.pluginsByName[jsonPluginData.id]
                if (existingPair == null) {

                    fragment.safePlugins.add(jsonPluginData)
                    val pluginName = jsonPluginData.name
                    // The installed state is looked up in the registry by plugin name, not by id.
                    // Otherwise the parsed JSON value is kept.
                    if (pluginName in PluginRegistry.pluginsByName) {
                        jsonPluginData.isInstalled = true
                        jsonPluginData.isUpdate = false
                    }
                    fragment.pluginsByName[jsonPluginData.id] = Pair(fragment.safePlugins.size - 1, jsonPluginData.isInstalled)

                    fragment.adapter.notifyItemInserted(fragment.safePlugins.size - 1)
                    delay(50)
                } else {

                    // The old version is read before the server entry overwrites the slot, so the
                    // comparison uses the local version.
                    val index = existingPair.first
                    val jsonValue: String = fragment.safePlugins[index].version
                    val version: String = jsonPluginData.version
                    fragment.safePlugins[index] = jsonPluginData
                    // A result below zero for (old, new) sets isUpdate. Otherwise the flag keeps
                    // its parsed value.
                    if (PluginStoreFragment.compareVersions(fragment, jsonValue, version) < 0) {
                        fragment.safePlugins[index].isUpdate = true
                    }
                    // The installed flag comes from the map, not from the server JSON.
                    fragment.safePlugins[index].isInstalled = existingPair.second
                    fragment.adapter.notifyItemChanged(index)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Items merged before the failure stay in the list.
            PluginStoreFragment.showConfirmDialog(fragment, "错误信息: ${e.message}\n请检查网络连接或稍后再试")
        }


        // Reached after a successful merge or a caught error.
        fragment.binding?.loadingText?.visibility = View.INVISIBLE
    }

}
