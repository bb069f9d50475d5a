package cc.axyz.obrolio.audio

import android.media.AudioTrack
import java.net.InetAddress
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * 客户端信息
 */
data class ClientInfo(
    @JvmField val address: InetAddress,
    @JvmField val port: Int,
    @JvmField var lastActive: Long,
    @JvmField val onMessageReceived: ClientMessageHandler,
    @JvmField var track: AudioTrack? = null,
    @JvmField val audioQueue: ConcurrentLinkedQueue<ByteArray> = ConcurrentLinkedQueue(),
    @JvmField @Volatile var processing: Boolean = false
)
