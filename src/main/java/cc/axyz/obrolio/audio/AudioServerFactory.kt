package cc.axyz.obrolio.audio

/**
 * Each call builds a new AudioPlayServer, so the servers are not shared.
 */
object AudioServerFactory : () -> AudioPlayServer {
    override fun invoke(): AudioPlayServer = AudioPlayServer()
}
