package cc.axyz.obrolio.rpc

private class SendPacketTask(
    private val owner: PluginRpcClient,
    private val clientType: Int,
    private val type: Byte,
    private val message: ByteArray,
) {
    suspend fun run() {
        owner.messages.send(Message2(clientType, PluginRpcClient.buildFrame(type, message)))
    }
}
