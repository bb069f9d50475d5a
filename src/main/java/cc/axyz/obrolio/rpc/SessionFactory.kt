/*
 * Function object that builds a new PluginRpcClient on every invocation.
 */
package cc.axyz.obrolio.rpc

object SessionFactory: () -> PluginRpcClient{
    override fun invoke(): PluginRpcClient {
        return PluginRpcClient()
    }
}
