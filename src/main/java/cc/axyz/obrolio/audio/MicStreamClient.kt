package cc.axyz.obrolio.audio

import java.net.InetAddress

/**
 * A UDP client of the microphone stream; lastActive is refreshed by TimestampRefresher.
 */
data class MicStreamClient(
    val address: InetAddress,
    val port: Int,
    val lastActive: Long
)
