package cc.axyz.obrolio.audio

/**
 * Once a second drops the UDP clients that have been silent longer than timeoutMillis, then
 * refreshes the recorder so capture stops when nobody is left.
 */
class ClientCleanupLoop(private val recorder: AudioRecorder) : () -> Unit {
    override fun invoke() {
        while (recorder.recording && !Thread.currentThread().isInterrupted) {
            try {
                Thread.sleep(1000)
            } catch (_: InterruptedException) {
                break
            }
            val now = System.currentTimeMillis()
            if (recorder.clients.entries.removeIf { now - it.value.lastActive > recorder.timeoutMillis }) {
                recorder.refresh()
            }
        }
    }
}
