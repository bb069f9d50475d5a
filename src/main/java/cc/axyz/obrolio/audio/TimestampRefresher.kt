package cc.axyz.obrolio.audio

object TimestampRefresher : (String, MicStreamClient) -> MicStreamClient {

    override fun invoke(ip: String, old: MicStreamClient): MicStreamClient {
        // Only the timestamp changes; address and port carry over from old unchanged.
        val timestamp = System.currentTimeMillis()

        return MicStreamClient(
            old.address,
            old.port,
            timestamp
        )
    }

}
