/*
 * Runs a line-based JSON-RPC server. serve binds a socket, publishes the bound port to the holder
 * and to the MCPHub .env file, and then accepts clients until the scope is no longer active. Each
 * client runs in its own coroutine on the holder's scope. Every request line goes to
 * holder.dispatch, and each result is written back as one JSON line. The session is released when
 * the client disconnects or fails.
 */
package cc.axyz.obrolio.rpc

import android.content.Context
import cc.obrolio.ObroLioApplication
import cc.axyz.obrolio.fragment.SettingsFragment
import cc.axyz.obrolio.utils.FileUtils
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.InetAddress
import java.net.ServerSocket
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class JsonRpcAcceptLoop(
    private val port: Int,
    private val holder: LazyHolder
) {
    suspend fun CoroutineScope.serve() {
        if (isActive) {
            val socket = ServerSocket(port, 50, InetAddress.getByName("0.0.0.0"))
            try {
                val actualPort = socket.localPort
                holder.boundPort = actualPort
                val context: Context? = ObroLioApplication.instance.get()
                if (context != null) {
                    val envFile = File(context.filesDir, "proot/mcphub/app/.env")
                    if (envFile.exists()) {
                        FileUtils.updateEnvFile(envFile, hashMapOf("RPC_PORT" to actualPort.toString()))
                    }
                }
                while (isActive) {
                    val clientSocket = try {
                        socket.accept()
                    } catch (e: IOException) {
                        // An accept failure after cancellation ends the loop quietly. While the
                        // scope is still active the error propagates, and the outer finally closes
                        // the socket.
                        if (!isActive) break else throw e
                    }
                    holder.scope.launch {
                        // Remote clients are only accepted when the setting allows it
                        val localOnly = !SettingsFragment.debugModeUnlocked
                        if (localOnly && clientSocket.inetAddress.hostAddress != "127.0.0.1") {
                            clientSocket.close()
                            return@launch
                        }
                        val reader = BufferedReader(InputStreamReader(clientSocket.getInputStream()))
                        val writer = PrintWriter(clientSocket.getOutputStream(), true)
                        val clientId = UUID.randomUUID().toString()
                        try {
                            while (true) {
                                val line = reader.readLine() ?: break
                                val response = holder.dispatch(line, clientId)
                                writer.println(holder.gson.toJson(response))
                            }
                        } catch (e: IOException) {
                        } finally {
                            clientSocket.close()
                            // The release uses the same clientId that was passed to dispatch for
                            // this connection.
                            holder.releaseSession(clientId)
                        }
                    }
                }
            } finally {
                socket.close()
            }
        }
    }
}
