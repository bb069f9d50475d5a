package cc.obrolio

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import androidx.preference.CheckBoxPreference
import cc.axyz.obrolio.activity.SettingsActivity
import cc.axyz.obrolio.audio.AudioPlayServer
import cc.axyz.obrolio.fragment.SettingsFragment
import cc.axyz.obrolio.rpc.LazyHolder
import chatserver.ChatServer
import chatserver.ShizukuStandIn
import chatserver.TermuxApiStandIn
import com.google.common.util.concurrent.w_2
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import rikka.shizuku.Shizuku

/**
 * The local servers a running plugin talks to: the JSON-RPC server on RPC_PORT (companion methods,
 * location, device actions), the UDP PCM player, and the two other apps behind its device actions,
 * the companion API app and Shizuku (stand-ins in stubs/chatserver/Companions.kt).
 */
@RunWith(RobolectricTestRunner::class)
class PluginRuntimeTest {
    private val server = ChatServer()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        startSettings("server_address" to server.wsUrl, "ota_server_address" to server.otaUrl)
    }

    @After
    fun stop() = server.close()

    // One request line on RPC_PORT, answered while the main looper runs ([each] runs between polls).
    private fun rpc(method: String, params: JSONObject = JSONObject(), each: () -> Unit = {}): JSONObject {
        waitFor { LazyHolder.instance.boundPort != 0 }
        Socket("127.0.0.1", LazyHolder.instance.boundPort).use { socket ->
            val request = JSONObject().put("jsonrpc", "2.0").put("method", method).put("params", params).put("id", method)
            socket.getOutputStream().write((request.toString() + "\n").toByteArray())
            val reader = socket.getInputStream().bufferedReader()
            waitFor { each(); reader.ready() }
            return JSONObject(reader.readLine()).also { assertEquals(method, it.getString("id")) }
        }
    }

    // The JSON-RPC server answers the Message and Live2D companion methods and refuses unknown ones and wrong params.
    @Test
    fun rpcServerAnswersCompanionMethods() {
        assertEquals(false, rpc("isIgnoreMessage", JSONObject().put("content", "hidden")).getBoolean("result"))
        assertEquals(false, JSONObject(rpc("getInfo").getString("result")).getBoolean("live2dShow"))
        assertEquals(-32601, rpc("noSuchMethod").getJSONObject("error").getInt("code"))
        // A parameter of the wrong type (a string for a boolean) is refused with invalid params.
        assertEquals(-32602, rpc("sendMessage", JSONObject().put("content", "hi").put("isShow", "yes")).getJSONObject("error").getInt("code"))
    }

    // A plugin asks for the device's location over RPC and gets the fix.
    @Test
    fun pluginsGetTheLocationOverRpc() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.5; longitude = 13.4 }
        val reply = rpc("getCurrentLocation", JSONObject().put("provider", "gps").put("id", "demo_light")) { locations.simulateLocation(fix) }
        val result = JSONObject(reply.getString("result")).getJSONObject("result")
        assertEquals(52.5, result.getDouble("latitude"), 0.0)
        assertEquals(13.4, result.getDouble("longitude"), 0.0)
    }

    // The UDP player (started with the RPC server) sets up a track, plays the PCM sent to it and reports.
    @Test
    fun udpPlayerPlaysThePcmAPluginSends() {
        LazyHolder.instance
        val player = AudioPlayServer.instance.value as AudioPlayServer
        waitFor { player.socket != null }
        val played = ByteArrayOutputStream()
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> synchronized(played) { played.write(data) } }
        DatagramSocket().use { udp ->
            udp.soTimeout = 5000
            fun send(event: Int, payload: ByteArray) {
                val frame = ByteBuffer.allocate(5 + payload.size).order(ByteOrder.LITTLE_ENDIAN).put(event.toByte()).putInt(payload.size).put(payload).array()
                udp.send(DatagramPacket(frame, frame.size, InetAddress.getLoopbackAddress(), player.socket!!.localPort))
            }
            fun command(json: String): JSONObject {
                send(1, json.toByteArray())
                val packet = DatagramPacket(ByteArray(8192), 8192)
                udp.receive(packet)
                return JSONObject(String(packet.data, 5, packet.length - 5))
            }
            assertEquals("success", command("""{"action":"init","sampleRate":16000}""").getString("status"))
            assertEquals("Playback started", command("""{"action":"play"}""").getString("message"))
            val pcm = ByteArray(3200) { (it % 100).toByte() }
            send(0, pcm)
            waitFor { synchronized(played) { played.size() == pcm.size } }
            assertTrue(played.toByteArray().contentEquals(pcm))
            val info = command("""{"action":"info"}""")
            assertEquals(16000, info.getJSONObject("info").getInt("sampleRate"))
            assertEquals(0, info.getJSONObject("clientInfo").getInt("audioQueueSize"))
            assertEquals("error", command("""{"action":"rewind"}""").getString("status"))
        }
    }

    // A plugin opens the companion API app from the main screen; on return the app binds its service, which starts its server.
    @Test
    fun companionApiAppIsOpenedBoundAndStarted() {
        val api = TermuxApiStandIn()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent("cc.axyz.obrolio.ITermuxApiInterface").setPackage("cc.axyz.obrolio.api"),
            ComponentName("cc.axyz.obrolio.api", "cc.axyz.obrolio.api.ApiService"), api)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        rpc("startTermuxApiActivity")
        waitFor { shadowOf(main).peekNextStartedActivityForResult() != null }
        val opened = shadowOf(main).nextStartedActivityForResult
        assertEquals("com.termux.api.activities.MainActivity", opened.intent.component!!.className)
        shadowOf(main).receiveResult(opened.intent, Activity.RESULT_OK, Intent())
        waitFor { w_2.companionApi().port != 0 }
        assertEquals(api.server!!.localPort, w_2.companionApi().port)
        assertEquals(1, api.callbacks.size)
        assertEquals(true, rpc("isTermuxApiRunning").getBoolean("result"))
    }

    // The Shizuku switch in settings gets the permission and binds the user service; plugins' commands run through it.
    @Test
    fun shizukuSwitchBindsTheUserServiceThatRunsPluginCommands() {
        Shizuku.onBinderReceived(ShizukuStandIn(), app.packageName)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val fragment = settings.supportFragmentManager.fragments.filterIsInstance<SettingsFragment>().single()
        val box = fragment.findPreference<CheckBoxPreference>("app_shizuku")!!
        box.performClick()
        waitFor { box.summary == "正在运行" && box.isEnabled }
        val reply = rpc("runCommand", JSONObject().put("cmd", JSONObject().put("cmd", JSONArray(listOf("echo", "hello")))))
        assertEquals("hello\n", JSONObject(reply.getString("result")).getString("result"))
    }

    private fun waitFor(seconds: Int = 20, cond: () -> Boolean) = waitOnMain(seconds, stepMs = 20, cond = cond)
}
