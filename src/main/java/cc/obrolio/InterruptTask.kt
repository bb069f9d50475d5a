package cc.obrolio

import cc.axyz.obrolio.rpc.PluginRpcClient
import cc.axyz.obrolio.rpc.RpcUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs on Dispatchers.IO so the RPC call stays off the caller's thread.
 */
internal suspend fun interruptCurrentRequest() {
    withContext(Dispatchers.IO) {
        // Only ask the plugin to interrupt when there is a request to interrupt
        if (RpcUtils.lastRequest.isNotEmpty()) {
            PluginRpcClient.sharedInstance.setPluginConfig(RpcUtils.lastRequest, "interrupt", true)
        }
    }
}
