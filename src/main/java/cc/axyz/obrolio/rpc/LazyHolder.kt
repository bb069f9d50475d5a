package cc.axyz.obrolio.rpc

import android.util.Log
import cc.axyz.obrolio.audio.AudioPlayServer
import cc.axyz.obrolio.rpc.model.Live2D
import cc.axyz.obrolio.rpc.model.Message
import com.google.gson.Gson
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * State of the JSON-RPC server that plugins and scripts reach on RPC_PORT (JsonRpcAcceptLoop).
 * Each request line names a public function of Message or Live2D; its params are passed in the
 * order they are given.
 */
class LazyHolder {
    /** The port JsonRpcAcceptLoop listens on; 0 until it is bound. */
    @Volatile
    var boundPort = 0
    val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    val gson = Gson()
    // Clients with a request in this connection, by id, with the time of their last request.
    private val sessions = ConcurrentHashMap<String, Long>()

    fun dispatch(line: String, clientId: String): Message.RpcResponse {
        sessions[clientId] = System.currentTimeMillis()
        val request = try {
            gson.fromJson(line, Message.RpcRequest::class.java)
        } catch (e: Exception) {
            null
        } ?: return Message.RpcResponse("2.0", null, Message.RpcError(-32700, "Parse error"), null)
        val args = request.params?.values?.toList() ?: emptyList()
        val target = findMethod(request.method, args.size)
            ?: return Message.RpcResponse("2.0", null, Message.RpcError(-32601, "Method not found: ${request.method}"), request.id)
        return try {
            val converted = target.second.parameterTypes.mapIndexed { i, type -> convert(args[i], type) }
            val result = target.second.invoke(target.first, *converted.toTypedArray())
            Message.RpcResponse("2.0", result, null, request.id)
        } catch (e: InvocationTargetException) {
            Log.e("RpcServer", "call ${request.method}", e.targetException)
            Message.RpcResponse("2.0", null, Message.RpcError(-32603, e.targetException?.message ?: "Internal error"), request.id)
        } catch (e: IllegalArgumentException) {
            Message.RpcResponse("2.0", null, Message.RpcError(-32602, "Invalid params: ${e.message}"), request.id)
        } catch (e: ClassCastException) {
            Message.RpcResponse("2.0", null, Message.RpcError(-32602, "Invalid params: ${e.message}"), request.id)
        }
    }

    fun releaseSession(clientId: String) {
        sessions.remove(clientId)
    }

    private fun findMethod(name: String, argCount: Int): Pair<Any, Method>? {
        for (owner in listOf<Any>(Message.Companion, Live2D.Companion)) {
            owner.javaClass.methods.firstOrNull { it.name == name && it.parameterTypes.size == argCount }
                ?.let { return owner to it }
        }
        return null
    }

    // Gson reads every JSON number as Double and objects as maps, so they are narrowed here.
    private fun convert(value: Any?, type: Class<*>): Any? = when {
        value == null -> null
        type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> (value as Number).toInt()
        type == Long::class.javaPrimitiveType || type == Long::class.javaObjectType -> (value as Number).toLong()
        type == Float::class.javaPrimitiveType || type == Float::class.javaObjectType -> (value as Number).toFloat()
        type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType -> (value as Number).toDouble()
        type == Boolean::class.javaPrimitiveType || type == Boolean::class.javaObjectType -> value as Boolean
        type == String::class.java -> if (value is String) value else gson.toJson(value)
        else -> value
    }

    init {
        // The JSON-RPC server (RPC_PORT, any free port) starts with the holder; boundPort is set once it listens.
        scope.launch { with(JsonRpcAcceptLoop(0, this@LazyHolder)) { serve() } }
        // The plugins' UDP PCM player starts with it.
        AudioPlayServer.instance.value
    }

    companion object {
        val instance by lazy { LazyHolder() }
    }
}
