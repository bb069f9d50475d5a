/*
 * Reads a property of a remote plugin over the plugin RPC client, blocking the calling thread
 * while the request runs on the IO dispatcher.
 */
package cc.axyz.obrolio.iot.devices

import com.google.common.util.concurrent.w_2
import java.util.Objects
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

internal class BlockingInvokeLambda(private val owner: RemotePlugin) : (String) -> Any? {

    override fun invoke(name: String): Any? = runBlocking {
        withContext(Dispatchers.IO) {
            w_2.pluginRpcClient().getPluginProperty(owner.name, name)
        }
    }.also { Objects.toString(it) }
}
