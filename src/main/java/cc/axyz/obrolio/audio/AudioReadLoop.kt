package cc.axyz.obrolio.audio

import java.net.DatagramPacket

/**
 * Reads 1920-byte (60 ms) PCM frames while recording and hands each one to every listener and
 * every UDP client.
 */
class AudioReadLoop(private val recorder: AudioRecorder) : () -> Unit {
    override fun invoke() {
        val buffer = ByteArray(recorder.bufferSize)
        while (recorder.recording && !Thread.currentThread().isInterrupted) {
            val read = recorder.recorder?.read(buffer, 0, buffer.size) ?: break
            if (read <= 0) continue
            val frame = buffer.copyOf(read)
            for (listener in recorder.listeners) {
                listener(frame)
            }
            val socket = recorder.socket ?: continue
            for (client in recorder.clients.values) {
                try {
                    socket.send(DatagramPacket(frame, frame.size, client.address, client.port))
                } catch (_: Exception) {
                }
            }
        }
    }
}
