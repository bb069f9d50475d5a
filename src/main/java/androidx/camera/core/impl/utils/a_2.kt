package androidx.camera.core.impl.utils

import cc.axyz.obrolio.audio.AudioPlayServer
import cc.axyz.obrolio.audio.ClientInfo

/**
 * Executor tasks; [kind] picks the body: 17 = AudioPlayServer.dispatch draining one client's queued
 * PCM into its track.
 */
class a_2(private val target: Any, private val owner: Any, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            17 -> {
                val client = target as ClientInfo
                try {
                    while (true) {
                        val chunk = client.audioQueue.poll() ?: break
                        client.track?.write(chunk, 0, chunk.size)
                    }
                } finally {
                    client.processing = false
                }
                // Audio queued while the last chunk was written is drained by another task.
                if (client.audioQueue.isNotEmpty()) (owner as AudioPlayServer).dispatch(client)
            }
        }
    }
}
