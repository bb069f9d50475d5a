/*
 * Forwards a method call to a remote plugin as a JSON message tagged callPluginMethod, carrying a
 * fresh UUID, the send time, the plugin and method names and the parameters as JSON.
 */
package cc.axyz.obrolio.iot.devices

import com.google.common.util.concurrent.w_2
import java.util.UUID
import org.json.JSONObject
import schema.ParameterList

internal class CallMethodLambda(private val owner: RemotePlugin) : (String, ParameterList) -> Unit {

    override fun invoke(name: String, parameters: ParameterList) {
        val rpcClient = w_2.pluginRpcClient()
        val pluginName = owner.name
        val parametersJson = parameters.toJson()
        val msg = JSONObject()
        msg.put("uuid", UUID.randomUUID().toString())
        msg.put("timestamp", System.currentTimeMillis())
        msg.put("action", "callPluginMethod")
        msg.put("pluginName", pluginName)
        msg.put("methodName", name)
        msg.put("parameters", parametersJson)
        // Nothing from the send is returned to the caller.
        rpcClient.sendToPlugin(pluginName, msg.toString())
    }
}
