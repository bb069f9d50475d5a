/*
 * Runs a UDP server's receive thread. It binds the socket on all IPv4 interfaces, starts a side
 * thread that drops idle clients, then reads datagrams. Each datagram's five-byte header is
 * checked, and the payload goes to the sender's ClientInfo handler. A packet is framed as one
 * event byte followed by a four-byte little-endian payload length, which must equal the number of
 * bytes that follow. Clients are keyed by address and port in server.clients, which the cleanup
 * thread also changes. When the loop ends by error or closed socket, the cleanup thread is
 * interrupted and every client's track is released.
 */
package cc.axyz.obrolio.audio

import android.util.Log
import cc.axyz.obrolio.fragment.SettingsFragment
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.concurrent.thread

class ReceiveLoop(private val server: AudioPlayServer, private val curPort: Int) : Function0<Unit> {
    override operator fun invoke() {
        var cleanupThread: Thread? = null
        try {
            val ipv4 = InetAddress.getByName("0.0.0.0")
            // Port 0, as passed by AudioServerFactory, lets the system pick any free port.
            server.socket = DatagramSocket(curPort, ipv4)

            // cleanup thread
            cleanupThread = thread {
                while (!Thread.currentThread().isInterrupted) {
                    try {
                        Thread.sleep(30000)
                        val now = System.currentTimeMillis()
                        // Every 30 s, clients silent for more than 30 s are removed and their
                        // tracks released. A client can therefore last nearly 60 s after its last
                        // packet.
                        server.clients.entries.removeIf { entry ->
                            if (now - entry.value.lastActive > 30000) {
                                entry.value.track?.release()
                                true
                            } else {
                                false
                            }
                        }
                    } catch (_: InterruptedException) { break }
                }
            }

            // main receive loop
            val buf = ByteArray(8192)
            while (!Thread.currentThread().isInterrupted) {
                val pkt = DatagramPacket(buf, buf.size)
                server.socket?.receive(pkt)

                if (!SettingsFragment.debugModeUnlocked && pkt.address.hostAddress != "127.0.0.1") {
                    continue
                }

                // Message length and validity check
                if (pkt.length < 5) {
                    continue
                }

                // Little-endian payload length
                val payloadLength = ((pkt.data[1].toInt() and 0xFF)) or
                                   ((pkt.data[2].toInt() and 0xFF) shl 8) or
                                   ((pkt.data[3].toInt() and 0xFF) shl 16) or
                                   ((pkt.data[4].toInt() and 0xFF) shl 24)

                // Header validity check
                if (payloadLength != pkt.length - 5) {
                    // Example: a 105-byte packet passes only if bytes 1 to 4 encode 100.
                    continue
                }

                val key = "${pkt.address}:${pkt.port}"
                val client = server.clients.getOrPut(key) {
                    ClientInfo(
                        address = pkt.address,
                        port = pkt.port,
                        lastActive = System.currentTimeMillis(),
                        onMessageReceived = ClientMessageHandler(server)
                    )
                }
                client.lastActive = System.currentTimeMillis()

                // The payload is copied because buf is reused for the next packet.
                val payload = pkt.data.copyOfRange(5, pkt.length)
                val event = pkt.data[0]

                // message handler
                client.onMessageReceived(client, event, payload)
            }
        } catch (e: Exception) {
            if (!e.message.orEmpty().contains("socket closed")) {
                Log.e("AudioPlayServer", "Server error", e)
            }
        } finally {
            cleanupThread?.interrupt()
            // Nothing is received any more, so the sessions that the cleanup would have ended go now.
            server.clients.values.forEach { it.track?.release() }
            server.clients.clear()
        }
    }
}
