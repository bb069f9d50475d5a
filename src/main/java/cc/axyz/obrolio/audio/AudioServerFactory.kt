package cc.axyz.obrolio.audio

import kotlin.concurrent.thread

/**
 * Each call builds a new AudioPlayServer, so the servers are not shared. Its receive loop listens
 * on any free UDP port (socket.localPort once bound).
 */
object AudioServerFactory : () -> AudioPlayServer {
    override fun invoke(): AudioPlayServer = AudioPlayServer().also {
        it.receiveThread = thread(isDaemon = true, name = "AudioPlayServer", block = ReceiveLoop(it, 0))
    }
}
