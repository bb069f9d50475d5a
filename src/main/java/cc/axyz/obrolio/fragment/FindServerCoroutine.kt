/*
 * Tries the server URLs in order and returns the first non-null plugin list fetched, or null when
 * every URL fails or returns nothing; exceptions are printed and the next URL is tried.
 */
package cc.axyz.obrolio.fragment

import cc.axyz.obrolio.security.ServerUrls
import cc.axyz.obrolio.tools.PluginResourceSync
import kotlinx.coroutines.delay

class FindServerCoroutine {
    suspend fun find(): String? {
        delay(50)
        for (url in ServerUrls.urls) {
            try {
                val fetchedPluginList = PluginResourceSync().fetchPluginList(url)
                if (fetchedPluginList != null) {
                    return fetchedPluginList
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return null
    }
}
