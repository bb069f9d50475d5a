/*
 * Sends JSON requests to connected plugin clients over sockets and waits for their replies. Each
 * request method makes a random UUID, marks it pending with trackRequest, writes a framed UTF-8
 * message to the client found through pluginMapping or toolsMapping, then waits in awaitResponse
 * and calls untrackRequest on both the failure and the reply path. Replies come in through
 * freePermit, which stores a reply only for a pending id and releases semaphore permits that wake
 * the waiters. Locks are always taken connections first, then a mapping.
 */
package cc.axyz.obrolio.rpc

import java.io.IOException
import java.io.Serializable
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withTimeoutOrNull

import org.json.JSONObject

class PluginRpcClient {
    companion object {
        /**
         * The first access runs the SessionFactory initializer once, under lazy's default
         * synchronized mode.
         */
        val sharedInstance by lazy(SessionFactory)
    }

    /**
     * Completed replies by request id; concurrent because awaitResponse reads it without a lock,
     * while writes happen under the pendingIds lock.
     */
    val responseMap = ConcurrentHashMap<String, JSONObject>()
    /**
     * Ids of requests still awaiting a reply, guarded by its own monitor; freePermit ignores
     * replies whose id is not here.
     */
    val pendingIds = HashSet<String>()
    /**
     * Shared by every waiter in awaitResponse, so a permit does not say which reply arrived; it
     * starts with 10 permits available.
     */
    val signal = Semaphore(10)
    /**
     * Client id to connection info; also the outer lock for every send and removal.
     */
    val connections = HashMap<String, ClientInfo>()
    /**
     * Plugin name to client id, read by sendToPlugin.
     */
    val pluginMapping = HashMap<String, String>()
    /**
     * Tool name to client id, read by callMcpTool.
     */
    val toolsMapping = HashMap<String, String>()

    // Stores the response of a still pending request and wakes up the waiters.
    fun freePermit(id: String, response: JSONObject) {
        // Storing under the pendingIds lock orders this against untrackRequest, so a reply for an
        // id already untracked is dropped instead of staying in responseMap.
        val pending = synchronized(pendingIds) {
            if (!pendingIds.contains(id)) return
            responseMap[id] = response
            pendingIds.size
        }
        // The response is stored before the release, so a waiter woken by this permit can already
        // find it. A waiter that finds another's reply waits again, so each pending request gets a
        // permit (up to the semaphore's 10; a release past that throws and ends the loop).
        try {
            repeat(pending) { signal.release() }
        } catch (e: InterruptedException) {
        } catch (e: Exception) {
        }
    }

    /**
     * Runs the callback on that client's info while connections is locked, so sends and removals
     * wait for it; an unknown id runs nothing.
     */
    fun associateWith(requestId: String, callback: (ClientInfo) -> Unit) = synchronized(connections) {
        connections[requestId]?.let(callback)
    }

    suspend fun getPluginConfig(
        pluginName: String,
    ): Pair<Boolean, JSONObject?> {
        val uuid = UUID.randomUUID().toString()
        val message = JSONObject().apply {
            put("uuid", uuid)
            put("timestamp", System.currentTimeMillis())
            put("action", "getPluginConfig")
            put("pluginName", pluginName)
        }.toString()

        // Tracked before sending so that a reply arriving before awaitResponse starts is kept
        // rather than dropped by freePermit.
        trackRequest(uuid)
        if (!sendToPlugin(pluginName, message)) {
            untrackRequest(uuid)
            return false to null
        }

        val response = awaitResponse(uuid, 5000L)
        untrackRequest(uuid)
        if (response == null) return false to null
        // A reply without a configJson object gives (true, null); a failed send or a timeout gives
        // (false, null).
        return true to response.optJSONObject("configJson")
    }


    suspend fun callMcpTool(toolName: String, properties: JSONObject?): Pair<Boolean, String> {
        val uuid = UUID.randomUUID().toString()
        val message = JSONObject().apply {
            put("uuid", uuid)
            put("timestamp", System.currentTimeMillis())
            put("action", "callMcpTool")
            put("name", toolName)
            // With null properties org.json removes the key, so the message then carries no
            // arguments field.
            put("arguments", properties)
        }.toString()

        trackRequest(uuid)

        // Same lookup and write as sendToPlugin but through toolsMapping, keeping the
        // connections-then-mapping lock order.
        val sent = synchronized(connections) { synchronized(toolsMapping) {
            val clientId = toolsMapping[toolName]
            val clientInfo = clientId?.let { connections[it] }
            val output = clientInfo?.socket?.getOutputStream()
            if (output != null) {
                val buffer = buildFrame(1.toByte(), message.toByteArray(Charsets.UTF_8))
                try {
                    output.write(buffer)
                    true
                } catch (e: IOException) {
                    false
                }
            } else false
        } }
        if (!sent) {
            untrackRequest(uuid)
            return false to "插件无响应"
        }

        // Tool calls wait 10 seconds, twice the 5 seconds used by the plugin requests.
        val response = awaitResponse(uuid, 10000L)
        untrackRequest(uuid)
        return unwrapResponse(response) { it.optString("message") }
    }

    fun sendMessage(message: String) {
        val payload = message.toByteArray(Charsets.UTF_8)
        // Returns at once; the write runs on scope, so the caller sees neither success nor
        // failure.
        scope.launch { SendPacketTask(this@PluginRpcClient, 0, 1.toByte(), payload).run() }
    }

    /**
     * Int.MAX_VALUE is Channel.UNLIMITED, so sending to this channel never suspends.
     */
    val messageChannel = Channel<BroadcastFrame>(Int.MAX_VALUE)
    var running = false
    /**
     * Parent of every coroutine launched on scope; cancelling it stops the accept and broadcast
     * loops.
     */
    val job = Job()
    val scope = CoroutineScope(Dispatchers.IO + job)
    var counter = 0

    /**
     * Property initializers and init blocks run in text order, so this block must stay below scope
     * and messageChannel or it would launch on an uninitialized scope.
     */
    init {
        // The plugin socket server (THING_PORT, any free port) and the broadcast of cloud events
        // start with the shared client; runProotLoop waits for the port it binds.
        running = true
        scope.launch { ServerAcceptLoop(0, this@PluginRpcClient).run(this) }
        scope.launch { MessageBroadcastLoop(this@PluginRpcClient).run() }
    }

    suspend fun awaitResponse(requestId: String, timeoutMillis: Long): JSONObject? {
        responseMap[requestId]?.let { return it }
        val expireAt = System.currentTimeMillis() + timeoutMillis
        // Each pass checks responseMap, then waits for a permit no longer than the time left.
        // Example: a 5000 ms call at t=1000 expires at 6000; a permit for another reply at t=2500
        // finds nothing, so it waits again with 3500 ms.
        while (System.currentTimeMillis() < expireAt) {
            responseMap[requestId]?.let { return it }
            val remaining = expireAt - System.currentTimeMillis()
            if (remaining <= 0L) break
            val acquired = withTimeoutOrNull(remaining) { AcquireSemaphoreCoroutine(this@PluginRpcClient)() }
            if (acquired == null) break
        }
        // A timed-out wait ends the loop, and this last check still catches a reply stored at the
        // deadline.
        return responseMap[requestId]
    }

    suspend fun getPluginProperty(
        pluginName: String,
        propertyName: String,
    ): Any? {
        val uuid = UUID.randomUUID().toString()
        val message = JSONObject().apply {
            put("uuid", uuid)
            put("timestamp", System.currentTimeMillis())
            put("action", "getPluginProperty")
            put("pluginName", pluginName)
            put("propertyName", propertyName)
        }.toString()

        trackRequest(uuid)
        if (!sendToPlugin(pluginName, message)) {
            untrackRequest(uuid)
            return null
        }

        val response = awaitResponse(uuid, 5000L)
        untrackRequest(uuid)
        if (response == null) return null
        // opt gives null for a missing value, so a missing value, a failed send and a timeout all
        // look the same to the caller.
        return response.opt("value")
    }

    // Frame layout: type byte, little-endian payload length, payload.
    fun buildFrame(
        type: Byte,
        payload: ByteArray
    ): ByteArray {
        // Five extra bytes: one for the type and four for the Int length; a 3-byte payload gives 8
        // bytes, the type, 03 00 00 00, then the payload.
        val buffer = ByteBuffer
            .allocate(payload.size + 5)
            .order(ByteOrder.LITTLE_ENDIAN)
            buffer.put(type)
            buffer.putInt(payload.size)
            buffer.put(payload)
            buffer.flip()
        return buffer.array()
    }

    /**
     * Holding connections while the mappings are cleared keeps a concurrent send from picking this
     * client halfway through removal.
     */
    fun removePlugin(clientId: String) = synchronized(connections) {
        connections.remove(clientId)
        removeFromPluginMapping(clientId)
        removeFromToolsMapping(clientId)
    }

    /**
     * Removes any stored reply as well, so a reply arriving later is ignored by freePermit and
     * nothing stays behind in responseMap.
     */
    fun untrackRequest(id: String) = synchronized(pendingIds) {
        responseMap.remove(id)
        pendingIds.remove(id)
    }

    fun removeFromPluginMapping(clientId: String) = synchronized(pluginMapping) {
        val iterator = pluginMapping.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            // Stops at the first entry whose value is clientId, so one plugin name is removed per
            // call.
            if (entry.value == clientId) {
                iterator.remove()
                break
            }
        }
    }

    fun removeFromToolsMapping(clientId: String) = synchronized(toolsMapping) {
        toolsMapping.entries.removeAll(EntryValueMatcher(clientId))
    }

    suspend fun savePluginConfig(
        pluginName: String,
    ): Pair<Boolean, String?> {
        val uuid = UUID.randomUUID().toString()
        val message = JSONObject().apply {
            put("uuid", uuid)
            put("timestamp", System.currentTimeMillis())
            put("action", "savePluginConfig")
            put("pluginName", pluginName)
        }.toString()

        trackRequest(uuid)
        if (!sendToPlugin(pluginName, message)) {
            untrackRequest(uuid)
            return false to null
        }

        val response = awaitResponse(uuid, 5000L)
        untrackRequest(uuid)
        if (response == null) return false to null
        // optString yields an empty string when the reply has no message.
        return response.getBoolean("success") to response.optString("message")
    }

    /**
     * Returns false without writing when the plugin name or its client id is unknown, the client
     * has no socket, or the write throws IOException; writing under both locks keeps frames from
     * concurrent senders from interleaving.
     */
    fun sendToPlugin(pluginName: String, message: String): Boolean = synchronized(connections) { synchronized(pluginMapping) {
        val clientId = pluginMapping[pluginName]
        val clientInfo = clientId?.let { connections[it] }
        val output = clientInfo?.socket?.getOutputStream()
        if (output != null) {
            val payload = message.toByteArray(Charsets.UTF_8)
            val buffer = buildFrame(1.toByte(), payload)
            try {
                output.write(buffer)
                true
            } catch (e: IOException) {
                false
            }
        } else false
    } }

    fun trackRequest(id: String) = synchronized(pendingIds) {
        pendingIds.add(id)
    }

    private fun unwrapResponse(response: JSONObject?, mapper: (JSONObject) -> String): Pair<Boolean, String> {
        // A null reply means awaitResponse reached its deadline, reported with a fixed timeout
        // message.
        if (response == null) return false to "插件响应超时"
        // getBoolean throws JSONException when success is missing or not a boolean, and that
        // exception reaches the caller.
        val success = response.getBoolean("success")
        val message = mapper(response)
        return success to message
    }

    suspend fun setPluginEnabled(pluginName: String, enabled: Boolean,): Pair<Boolean, String?> {
        val uuid = UUID.randomUUID().toString()
        val message = JSONObject().apply {
            put("uuid", uuid)
            put("timestamp", System.currentTimeMillis())
            put("action", "setPluginEnabled")
            put("pluginName", pluginName)
            put("enabled", enabled)
        }.toString()

        trackRequest(uuid)
        if (!sendToPlugin(pluginName, message)) {
            untrackRequest(uuid)
            // Unlike the config methods, a failed send returns a fixed no-response message instead
            // of null.
            return false to "插件无响应"
        }

        val response = awaitResponse(uuid, 5000L)
        untrackRequest(uuid)
        return unwrapResponse(response) { it.optString("message") }
    }

    suspend fun setPluginConfig(
        pluginName: String,
        key: String,
        value: Serializable,
    ): Pair<Boolean, String?> {
        val uuid = UUID.randomUUID().toString()
        // The key and value are nested as configJson inside the request rather than placed at its
        // top level.
        val configJson = JSONObject().apply {
            put("key", key)
            // wrap: a multiple choice's IntArray goes as a JSON array, not as its toString
            put("value", JSONObject.wrap(value))
        }
        val message = JSONObject().apply {
            put("uuid", uuid)
            put("timestamp", System.currentTimeMillis())
            put("action", "setPluginConfig")
            put("pluginName", pluginName)
            put("configJson", configJson)
        }.toString()

        trackRequest(uuid)
        if (!sendToPlugin(pluginName, message)) {
            untrackRequest(uuid)
            return false to null
        }

        val response = awaitResponse(uuid, 5000L)
        untrackRequest(uuid)
        if (response == null) return false to null
        return response.getBoolean("success") to response.optString("message")
    }
}
