/*
 * Wraps a type byte and payload into a frame built by the owner and sends it, tagged with
 * clientType, on the owner's message channel.
 */
package cc.axyz.obrolio.rpc

internal class SendPacketTask(
    private val owner: PluginRpcClient,
    private val clientType: Int,
    private val type: Byte,
    private val message: ByteArray,
) {
    suspend fun run() {
        owner.messageChannel.send(BroadcastFrame(clientType, owner.buildFrame(type, message)))
    }
}
