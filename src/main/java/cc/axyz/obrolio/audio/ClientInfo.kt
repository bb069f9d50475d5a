package cc.axyz.obrolio.audio

import android.media.AudioTrack
import java.net.InetAddress
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * 客户端信息
 */
data class ClientInfo(
    val address: InetAddress,
    val port: Int,
    var lastActive: Long,
    val onMessageReceived: ClientMessageHandler,
    var track: AudioTrack? = null,
    val audioQueue: ConcurrentLinkedQueue<ByteArray> = ConcurrentLinkedQueue(),
    @Volatile var processing: Boolean = false
)
