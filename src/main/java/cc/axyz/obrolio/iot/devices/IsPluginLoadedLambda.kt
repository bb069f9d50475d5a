/*
 * Reports whether the owner plugin's name is present in the RPC client's plugin mapping.
 */
package cc.axyz.obrolio.iot.devices

import com.google.common.util.concurrent.w_2

internal class IsPluginLoadedLambda(private val owner: RemotePlugin) : (String) -> Any? {

    override fun invoke(name: String): Any? {
        val rpcClient = w_2.pluginRpcClient()
        val plugin = owner

        val connectionIds = rpcClient.pluginMapping
        // The lookup locks on the mapping object itself.
        return synchronized(connectionIds) { connectionIds.containsKey(plugin.name) }
    }
}
