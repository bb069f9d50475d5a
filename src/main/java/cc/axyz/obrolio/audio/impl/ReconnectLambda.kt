/*
 * Calls connect for its manager on the caller's thread, without setting the connecting flag the
 * way beginListening does.
 */
package cc.axyz.obrolio.audio.impl

class ReconnectLambda(
    private val audioSessionManager: AudioSessionManager
) {

    /**
     * 重新连接服务端。
     */
    fun invoke() {
        AudioSessionManager.connect(audioSessionManager)
    }
}
