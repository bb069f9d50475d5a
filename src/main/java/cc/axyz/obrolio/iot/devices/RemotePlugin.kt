/*
 * Thing backed by a plugin in another process, reached through the plugin RPC client.
 */
package cc.axyz.obrolio.iot.devices

import cc.axyz.obrolio.iot.core.IotPlugin
import com.google.common.util.concurrent.w_2
import org.json.JSONObject

internal class RemotePlugin : IotPlugin() {

    var extraInfo: JSONObject? = null

    /**
     * Counts as loaded only when the mapping check returns exactly true.
     */
    override val loaded: Boolean get() = IsPluginLoadedLambda(this)(name) == true

    override suspend fun applyEnabled(enabled: Boolean): Any? {
        val rpcClient = w_2.pluginRpcClient()
        val name = name
        val result = rpcClient.setPluginEnabled(name, enabled) as Pair<*, *>
        // On failure the client's pair is returned as is and enabled keeps its old value, while
        // success yields Pair(true, null).
        if (!(result.first as Boolean)) {
            return result
        }
        this.enabled = enabled
        return Pair(true, null)
    }

    override fun toString(): String =
        "Plugins(name='" + name + "', description='" + description + "')"
}
