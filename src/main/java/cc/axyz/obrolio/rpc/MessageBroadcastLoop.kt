/*
 * Reads messages from the client's message channel and writes each one's bytes to every registered
 * connection of the same type. This runs while the connections lock is held. A connection whose
 * write throws is removed from the connections map and from the plugin and tools mappings under
 * the same key.
 */
package cc.axyz.obrolio.rpc

import android.util.Log

class MessageBroadcastLoop(private val client: PluginRpcClient) {
    suspend fun run() {
        // The loop ends only when client.messageChannel yields no more elements.
        for (message in client.messageChannel) {
            // Broadcast data to all registered clients
            val sendTo = { clientForEach: ClientInfo, key: String ->
                if (clientForEach.registered && clientForEach.type == message.type) {
                    try {
                        // Any exception here counts as a dead connection, and returning false
                        // makes the loop below drop it.
                        val outputStream = clientForEach.socket.getOutputStream()
                        outputStream.write(message.data)
                        outputStream.flush()
                        true
                    } catch (e: Exception) {
                        Log.e("NotifyServer", "send message to client: $key failed", e)
                        false
                    }
                } else {
                    true // Not registered yet or wrong type, skip
                }
            }

            // Remove dead connections and their mappings
            synchronized(client.connections) {
                // An explicit iterator is used so entries can be removed during the walk without a
                // ConcurrentModificationException.
                val iterator = client.connections.entries.iterator()
                while (iterator.hasNext()) {
                    val entry = iterator.next()
                    val success = sendTo(entry.value, entry.key)
                    if (!success) {
                        iterator.remove()
                        client.removeFromPluginMapping(entry.key)
                        client.removeFromToolsMapping(entry.key)
                    }
                }
            }
        }
    }
}
