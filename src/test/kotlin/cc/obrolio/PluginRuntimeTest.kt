package cc.obrolio

import android.os.Looper
import androidx.preference.PreferenceManager
import cc.axyz.obrolio.mcp.McpServer
import cc.axyz.obrolio.plugin.util.PluginInstaller
import cc.axyz.obrolio.rpc.LazyHolder
import cc.axyz.obrolio.rpc.PluginRpcClient
import cc.axyz.obrolio.tools.PluginLoader
import chatserver.installProot
import chatserver.layTestPlugin
import java.io.File
import java.net.Socket
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The plugin runtime: an installed, enabled plugin is started under proot (stubs/proot stands in),
 * connects to the plugin socket server, and its MCP tool is called through the app's MCP entry;
 * the JSON-RPC server answers on RPC_PORT. The plugin is stubs/plugin/plugin.py.
 */
@RunWith(RobolectricTestRunner::class)
class PluginRuntimeTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("agreement_show", false).commit()
        MainActivity.deviceRegistered = true
        val nativeDir = File(app.filesDir.parentFile, "native")
        installProot(nativeDir)
        app.applicationInfo.nativeLibraryDir = nativeDir.path
    }

    @After
    fun stop() {
        PluginInstaller.stopThing("test")
    }

    @Test
    fun enabledPluginStartsRegistersItsToolAndGetsEvents() {
        val log = layTestPlugin(app.filesDir, "test")
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("thing.test_plugin.enabled", true).commit()
        assertTrue(PluginLoader.loadPlugin(app, "test"))
        val client = PluginRpcClient.sharedInstance
        waitFor { synchronized(client.toolsMapping) { client.toolsMapping.containsKey("add_numbers") } }
        // The plugin was handed the ports both servers bound.
        assertTrue(log.readText(), log.readText().contains("start THING_PORT=${client.counter} RPC_PORT=${LazyHolder.instance.boundPort}"))

        McpServer.handleRequest(JSONObject("""{"jsonrpc":"2.0","id":7,"method":"tools/call","params":{"name":"add_numbers","arguments":{"a":2,"b":3}}}"""))
        waitFor { log.readText().contains("""call add_numbers {"a": 2, "b": 3} = 5""") }

        // A cloud event reaches the plugin's listener connection.
        waitFor { client.connections.values.any { it.registered && it.type == 0 } }
        client.sendMessage("""{"type":"cloud","event":"chat_ready"}""")
        waitFor { log.readText().contains("""event {"event": "chat_ready", "type": "cloud"}""") }
    }

    @Test
    fun rpcServerAnswersCompanionMethods() {
        waitFor { LazyHolder.instance.boundPort != 0 }
        Socket("127.0.0.1", LazyHolder.instance.boundPort).use { socket ->
            val out = socket.getOutputStream().bufferedWriter()
            val reader = socket.getInputStream().bufferedReader()
            out.write("""{"jsonrpc":"2.0","method":"isIgnoreMessage","params":{"content":"hidden"},"id":"1"}""" + "\n")
            out.flush()
            val reply = JSONObject(reader.readLine())
            assertEquals("1", reply.getString("id"))
            assertEquals(false, reply.getBoolean("result"))
            out.write("""{"jsonrpc":"2.0","method":"noSuchMethod","params":{},"id":"2"}""" + "\n")
            out.flush()
            assertEquals(-32601, JSONObject(reader.readLine()).getJSONObject("error").getInt("code"))
        }
    }

    private fun waitFor(seconds: Int = 20, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!cond()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(30)
        }
    }
}
