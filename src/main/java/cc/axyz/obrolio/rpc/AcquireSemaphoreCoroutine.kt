/*
 * Wraps the suspending acquire of the client's signal as a callable object.
 */
package cc.axyz.obrolio.rpc

class AcquireSemaphoreCoroutine(private val client: PluginRpcClient) {
    suspend operator fun invoke() {
        client.signal.acquire()
    }
}
