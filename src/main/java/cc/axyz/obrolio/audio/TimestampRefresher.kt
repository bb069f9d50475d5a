package cc.axyz.obrolio.audio

object TimestampRefresher : (String, ClientInfo2) -> ClientInfo2 {

    override fun invoke(ip: String, old: ClientInfo2): ClientInfo2 {
        // Only the timestamp changes; address and port carry over from old unchanged.
        val timestamp = System.currentTimeMillis()

        return ClientInfo2(
            old.address,
            old.port,
            timestamp
        )
    }

}
