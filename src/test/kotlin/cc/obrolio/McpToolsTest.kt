/*
 * Exercises the app's MCP tools end to end under Robolectric: each test queues JSON-RPC requests
 * on the ChatServer's mcp side, opens the app's chat session through the mic button, and then
 * reads each reply by the id its queueing call returned. Before each test the settings point the
 * app at this server's WebSocket and OTA URLs, and after it the session is closed, because
 * AudioSessionManager.instance, PluginRpcClient.sharedInstance and PluginRegistry outlive a single
 * test. Helpers switch built-in features in the IoT device list, which adds or removes tools. The
 * plugin tests play the plugin's end of its socket by reading and writing the framed JSON
 * themselves.
 */
package cc.obrolio

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import androidx.camera.core.ImageCapture
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import cc.axyz.obrolio.activity.SettingsActivity
import cc.axyz.obrolio.audio.impl.AudioSessionManager
import cc.axyz.obrolio.fragment.IotDeviceListFragment
import cc.axyz.obrolio.fragment.SettingsFragment
import cc.axyz.obrolio.iot.core.IotPlugin
import cc.axyz.obrolio.iot.core.PluginRegistry
import cc.axyz.obrolio.rpc.ClientInfo
import cc.axyz.obrolio.rpc.PluginRpcClient
import cc.axyz.obrolio.service.FloatingCameraService
import cc.axyz.obrolio.service.PhotoCaptureCallback
import chatserver.ChatServer
import com.google.common.util.concurrent.w_2
import java.io.DataInputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSettings

/**
 * The device's MCP server and tools, driven by the stand-in chat server over the app's own chat
 * session: it initializes, lists the tools, sends a tools/call and logs the reply.
 */
@RunWith(RobolectricTestRunner::class)
class McpToolsTest {
    /**
     * One server per test instance; JUnit 4 builds a new instance for each test, so URLs, queued
     * calls and recorded replies never carry over between tests.
     */
    private val server = ChatServer()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        // Runs before each test, so the settings already name this server when connect() builds
        // MainActivity; RECORD_AUDIO is granted for the session the mic button opens.
        startSettings("server_address" to server.wsUrl, "ota_server_address" to server.otaUrl)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @After
    fun stop() {
        // Closing the server drops the connection, and the wait holds the next test back until the
        // shared session reports it is no longer connected, so no test starts on the previous
        // one's socket.
        server.close()
        waitFor { AudioSessionManager.instance?.client?.connected != true }
    }

    /**
     * Every wait in this class shares this 15 second default and passes settle = true to
     * waitOnMain.
     */
    private fun waitFor(seconds: Int = 15, cond: () -> Boolean) = waitOnMain(seconds, settle = true, cond = cond)

    // The chat session opens as the mic button opens it; the stand-in's calls follow its listing.
    private fun connect() {
        // setup() takes the activity through create, start and resume; the mic is clicked only
        // once the voice session has initialized and its recorder has nothing playing and nothing
        // queued.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { w_2.voiceController().session?.run { initialized && !recorder.sessionState.isPlaying && recorder.sessionState.audioQueue.isEmpty() } == true }
        main.findViewById<View>(R.id.btn_mic).performClick()
    }

    private fun reply(id: Int): JSONObject {
        // Polls until the server holds a reply carrying this JSON-RPC id, and fails the test if
        // the wait runs out.
        waitFor { server.mcp.reply(id) != null }
        return server.mcp.reply(id)!!
    }

    /**
     * Reads result.content[0].text, where the tools put their output; a reply holding an error
     * instead of a result throws a JSONException here, as org.json does for a missing key.
     */
    private fun text(id: Int) = reply(id).getJSONObject("result").getJSONArray("content").getJSONObject(0).getString("text")

    /**
     * Builds a tools/call arguments object from name-value pairs; a repeated name keeps its last
     * value, since JSONObject.put overwrites.
     */
    private fun args(vararg pairs: Pair<String, Any>) = JSONObject().apply { pairs.forEach { put(it.first, it.second) } }

    // Settings → IoT device list → a built-in feature's checkbox, clicked until it reads [on].
    private fun toggle(key: String, on: Boolean) {
        // A fresh SettingsActivity each time: the single SettingsFragment's iot_device_list
        // preference is clicked, and pending transactions are run so the fragment tagged
        // iot_device_list exists when it is looked up.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val fragment = settings.supportFragmentManager.fragments.filterIsInstance<SettingsFragment>().single()
        fragment.findPreference<Preference>("iot_device_list")!!.performClick()
        settings.supportFragmentManager.executePendingTransactions()
        val list = settings.supportFragmentManager.findFragmentByTag("iot_device_list") as IotDeviceListFragment
        val box = list.findPreference<CheckBoxPreference>(key)!!
        // Clicking only on a mismatch means asking for the state the box already has changes
        // nothing; the wait also needs isEnabled, so the test moves on only once the box accepts
        // clicks again.
        if (box.isChecked != on) box.performClick()
        waitFor { box.isChecked == on && box.isEnabled }
    }

    @Test
    fun mcpServerInitializesListsAndAnswersCalls() {
        // Queued before any session exists; the server sends it once the session has listed its
        // tools, and the returned id is kept to find the reply.
        val media = server.mcp.call("self.media.controller", args("action" to "play"))
        connect()
        val result = reply(media).getJSONObject("result")
        assertEquals(false, result.getBoolean("isError"))
        assertEquals("text", result.getJSONArray("content").getJSONObject(0).getString("type"))
        // The initialize reply is picked out from the other replies by the protocolVersion in its
        // result.
        val init = server.mcp.replies.first { it.optJSONObject("result")?.has("protocolVersion") == true }
        assertEquals("2024-11-05", init.getJSONObject("result").getString("protocolVersion"))
        // The listing must start with get_device_status, and the set comparison fails if any tool
        // name is listed twice.
        assertEquals("self.get_device_status", server.mcp.tools.first())
        assertEquals(server.mcp.tools.toSet().size, server.mcp.tools.size)
    }

    @Test
    fun requestsTheServerCannotServeAreAnsweredWithErrors() {
        // A cursor names the tool a page starts from; "nothing" names no tool, which the server
        // must reject.
        val second = server.mcp.send("tools/list", JSONObject().put("cursor", "self.audio_speaker.set_volume"))
        val badCursor = server.mcp.send("tools/list", JSONObject().put("cursor", "nothing"))
        val unknown = server.mcp.call("self.no_such_tool")
        // A volume above the declared maximum of 100, and then no volume at all, reach the two
        // argument checks; ping is a method the device does not implement.
        val tooLoud = server.mcp.call("self.audio_speaker.set_volume", args("volume" to 150))
        val missing = server.mcp.call("self.audio_speaker.set_volume")
        val method = server.mcp.send("ping", JSONObject())
        // "stop" is not answered with a JSON-RPC error: the tool replies normally with success
        // false inside its text.
        val action = server.mcp.call("self.media.controller", args("action" to "stop"))
        connect()
        val page = reply(second).getJSONObject("result").getJSONArray("tools")
        assertEquals("self.audio_speaker.set_volume", page.getJSONObject(0).getString("name"))
        // The page runs from the cursor's tool to the end of the listing: with ten tools and
        // set_volume at index 4, it holds six.
        assertEquals(server.mcp.tools.size - server.mcp.tools.indexOf("self.audio_speaker.set_volume"), page.length())
        // Every failure here is a JSON-RPC error with code -32000, so only the message tells them
        // apart.
        fun error(id: Int) = reply(id).getJSONObject("error").also { assertEquals(-32000, it.getInt("code")) }.getString("message")
        assertEquals("Invalid cursor: nothing", error(badCursor))
        assertEquals("Unknown tool: self.no_such_tool", error(unknown))
        assertEquals("Invalid arguments for tool self.audio_speaker.set_volume: Value for volume (150) exceeds maximum allowed: 100.0", error(tooLoud))
        assertEquals("Invalid arguments for tool self.audio_speaker.set_volume: Missing required argument: volume", error(missing))
        assertEquals("Method not implemented: ping", error(method))
        assertFalse(JSONObject(text(action)).getBoolean("success"))
    }

    @Test
    fun deviceStatusReportsVolumeBrightnessThemeNetworkAndBattery() {
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0)
        // Brightness uses the 0 to 255 system scale, and 51 * 100 / 255 = 20 is the percentage
        // asserted below.
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 51)
        // Battery at 42 percent and charging, read back as battery_level and battery_charging.
        shadowOf(app.getSystemService(BatteryManager::class.java)).apply {
            setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 42)
            setIsCharging(true)
        }
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // The active network has only a WiFi transport, which the tool must report as "WiFi".
        val wifi = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
        val id = server.mcp.call("self.get_device_status")
        connect()
        val status = JSONObject(text(id))
        // The expected percentage uses the same integer steps as the volume set above: with a
        // maximum of 15, 15 / 2 = 7 and 7 * 100 / 15 = 46.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2 * 100 / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), status.getInt("audio_volume"))
        assertEquals(20, status.getInt("screen_brightness"))
        assertEquals("WiFi", status.getString("network_status"))
        assertEquals(42, status.getInt("battery_level"))
        assertTrue(status.getBoolean("battery_charging"))
    }

    @Test
    fun volumeBrightnessMediaAndThemeToolsAct() {
        // WRITE_SETTINGS is granted so the brightness tool may write Settings.System.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS)
        val volume = server.mcp.call("self.audio_speaker.set_volume", args("volume" to 60))
        val brightness = server.mcp.call("self.screen.set_brightness", args("brightness" to 40))
        val media = server.mcp.call("self.media.controller", args("action" to "next"))
        // Light, as Robolectric's screen already is: a theme that changes it recreates every activity.
        val theme = server.mcp.call("self.screen.set_theme", args("theme" to "light"))
        connect()
        assertEquals("true", text(volume))
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // 60 percent of the stream's range, truncated: with a maximum of 15, 60 * 15 / 100 = 9.
        assertEquals(60 * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals("true", text(brightness))
        // 40 percent of 255 gives 40 * 255 / 100 = 102.
        assertEquals(102, Settings.System.getInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS))
        assertEquals("{\"success\": true}", text(media))
        assertEquals("true", text(theme))
        waitFor { AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_NO }
        // The default night mode is process-wide static state in AppCompatDelegate, so it is put
        // back to follow-system for the tests that run after this one.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    @Test
    fun appToolsListAndOpenInstalledApps() {
        // Each package is installed and given a launcher entry under its own package, so a query
        // for launchable apps finds all three.
        for ((pkg, label) in listOf("org.notes" to "Notes", "org.maps" to "Maps", "org.clock" to "Clock")) {
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
            })
            shadowOf(app.packageManager).addResolveInfoForIntent(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" } })
        }
        // The app tools are present only while AppLauncher is switched on, so it is turned on
        // before the calls are queued.
        toggle("thing.AppLauncher.enabled", true)
        val list = server.mcp.call("self.app.list", args("page" to 1))
        // The app is named by its label, "Maps"; the started activity's package shows the tool
        // resolved it to org.maps.
        val open = server.mcp.call("self.app.operate", args("appName" to "Maps", "action" to "open"))
        connect()
        val apps = JSONObject(text(list))
        assertTrue(apps.getBoolean("success"))
        assertTrue(apps.getJSONArray("apps").toString().contains("\"org.maps\""))
        assertEquals("{\"success\": true}", text(open))
        assertEquals("org.maps", shadowOf(app).nextStartedActivity.`package`)
    }

    @Test
    fun cameraToolsOpenTheFloatingWindowAndExplainAPhoto() {
        // CAMERA and the overlay permission are both in place before ImageRecognition is switched
        // on and the camera tool is called.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        ShadowSettings.setCanDrawOverlays(true)
        toggle("thing.ImageRecognition.enabled", true)
        val open = server.mcp.call("self.camera.open", args("back_camera" to false))
        connect()
        assertEquals("{\"success\": true}", text(open))
        // The tool starts FloatingCameraService with action open_camera; Robolectric only records
        // the intent, so the test builds and starts the service itself.
        val opened = shadowOf(app).nextStartedService
        assertEquals("open_camera", opened.getStringExtra("action"))
        val service = Robolectric.buildService(FloatingCameraService::class.java, opened).create().startCommand(0, 1).get()
        assertTrue(FloatingCameraService.instanceRef.get() === service)

        // take_photo reaches the running service as a second start intent, which the test delivers
        // by hand with start id 2.
        val photo = server.mcp.call("self.camera.take_photo", args("question" to "what is this?"))
        waitFor { shadowOf(app).peekNextStartedService()?.getStringExtra("action") == "take_photo" }
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        // Robolectric's camera gives no picture: the file CameraX would have saved is handed to the
        // service's capture callback.
        val file = File(app.cacheDir, "photo.jpg").apply { writeBytes(byteArrayOf(-1, -40, -1, -32, 0, 16) + ByteArray(200) + byteArrayOf(-1, -39)) }
        // OutputFileResults(null) carries no saved Uri; the callback already holds the file it was
        // built with.
        PhotoCaptureCallback(service, file).onImageSaved(ImageCapture.OutputFileResults(null))
        assertTrue(text(photo).contains("you asked: what is this?"))
        // The server recorded exactly one upload, carrying the question, a JPEG and the token held
        // by the server's mcp side as a bearer token.
        assertEquals("question=what is this? jpeg=true Authorization=Bearer ${server.mcp.token}", server.mcp.photos.single())
    }

    @Test
    fun featureTogglesInTheIotListAddAndRemoveTools() {
        // Switching Speaker off is saved in the default preferences under its key before any
        // session starts.
        toggle("thing.Speaker.enabled", false)
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("thing.Speaker.enabled", true))
        val gone = server.mcp.call("self.audio_speaker.set_volume", args("volume" to 10))
        connect()
        assertEquals("Unknown tool: self.audio_speaker.set_volume", reply(gone).getJSONObject("error").getString("message"))
        assertFalse(server.mcp.tools.contains("self.audio_speaker.set_volume"))
        // Speaker goes back on; the wait below passes only once the toggle has closed the session.
        toggle("thing.Speaker.enabled", true)
        // Switching a feature ends the session, so that the server lists the tools again.
        waitFor { AudioSessionManager.instance?.client?.connected != true }
        connect()
        // The tools listed again must include set_volume once more.
        waitFor { server.mcp.pages == 1 && server.mcp.tools.contains("self.audio_speaker.set_volume") }
    }

    @Test
    fun cloudIotCommandsReachThePluginAndItsDescriptorsAndStatesAreSent() {
        // A plugin as the plugin socket registers it: built from its info.json, with its connection.
        val info = JSONObject("""{"name":"Lamp","description":"a lamp","properties":{"tone":{"type":"string","description":"the light's tone"}},"methods":{"SetLevel":{"description":"set the level","parameters":{"level":{"type":"number","description":"0-100"},"fade":{"type":"number","description":"seconds","required":false}}}}}""")
        // The first public method whose name starts with remotePluginFromInfo and whose only
        // parameter is a JSONObject; invoking it with a null receiver requires it to be static.
        val build = w_2::class.java.methods.first { it.name.startsWith("remotePluginFromInfo") && it.parameterTypes.contentEquals(arrayOf(JSONObject::class.java)) }
        // Switched on in the IoT list before it registers: it keeps the switch under its own name.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("thing.Lamp.enabled", true).commit()
        // Built after the preference is committed, so thing.Lamp.enabled is already true when the
        // plugin is made.
        val lamp = build.invoke(null, info) as IotPlugin
        // Registered by name in PluginRegistry, and below mapped in pluginMapping to the
        // connection key "lamp".
        PluginRegistry.pluginsByName["Lamp"] = lamp
        // The listening socket binds an ephemeral loopback port with a backlog of one and is
        // closed by use after its one accept; the accepted socket lives on in ClientInfo, while
        // far is the plugin's end.
        val far = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { listen ->
            Socket(InetAddress.getLoopbackAddress(), listen.localPort).also {
                PluginRpcClient.sharedInstance.connections["lamp"] = ClientInfo(listen.accept())
                PluginRpcClient.sharedInstance.pluginMapping["Lamp"] = "lamp"
            }
        }
        try {
            // The optional "fade" is left out.
            server.mcp.iot(JSONObject().put("name", "Lamp").put("method", "SetLevel").put("parameters", JSONObject().put("level", 40)))
            connect()
            // Reads on the plugin's end give up after 15 seconds instead of blocking the test
            // forever.
            far.soTimeout = 15000
            val input = DataInputStream(far.getInputStream())
            var call: JSONObject
            // The state report asks the plugin for its string property; its reply comes back as the socket's reader hands it on.
            do {
                // Each frame is a type byte of 1, a little-endian length, then the JSON; readInt
                // reads big-endian, so a length of 16 arrives as 0x10000000 and reverseBytes turns
                // it back into 16.
                assertEquals(1, input.readByte().toInt())
                val frame = ByteArray(Integer.reverseBytes(input.readInt())).also { input.readFully(it) }
                call = JSONObject(String(frame))
                // A property request is answered by freeing the permit of its uuid with the value
                // "warm", which the state report later carries as tone.
                if (call.getString("action") == "getPluginProperty") PluginRpcClient.sharedInstance.freePermit(call.getString("uuid"), JSONObject().put("value", "warm"))
            } while (call.getString("action") != "callPluginMethod")
            // The loop stops at the first method call, which must carry level 40 as a number.
            assertEquals("SetLevel", call.getString("methodName"))
            assertEquals(40.0, call.getJSONObject("parameters").getDouble("level"), 0.0)
            waitFor { server.received.any { it.optString("type") == "iot" && it.has("states") } }
            val iot = server.received.filter { it.optString("type") == "iot" }
            val descriptor = iot.first { it.has("descriptors") }.getJSONArray("descriptors").getJSONObject(0)
            // The descriptor sent for the plugin keeps the parameter type given in info.json.
            assertEquals("number", descriptor.getJSONObject("methods").getJSONObject("SetLevel").getJSONObject("parameters").getJSONObject("level").getString("type"))
            val state = iot.first { it.has("states") }.getJSONArray("states").getJSONObject(0).getJSONObject("state")
            // The state carries both the enabled switch and the tone the plugin's end answered
            // with.
            assertTrue(state.getBoolean("enabled"))
            assertEquals("warm", state.getString("tone"))
        } finally {
            // Cleanup runs even when an assertion fails, since the registry and the client are
            // shared across tests.
            far.close()
            PluginRegistry.pluginsByName.remove("Lamp")
            PluginRpcClient.sharedInstance.pluginMapping.remove("Lamp")
            PluginRpcClient.sharedInstance.connections.remove("lamp")
        }
    }

    // Replies wake the request they answer, though another waiter took the permit first.
    @Test
    fun aPluginsReplyWakesTheRequestItAnswers() = runBlocking {
        val client = PluginRpcClient.sharedInstance
        // Both requests are tracked before either one waits, so neither reply can arrive for an
        // untracked id.
        client.trackRequest("first")
        client.trackRequest("second")
        try {
            // second begins waiting first; each delay gives a waiter time to start before the next
            // step.
            val second = async(Dispatchers.IO) { client.awaitResponse("second", 15000L) }
            delay(500)
            val first = async(Dispatchers.IO) { client.awaitResponse("first", 15000L) }
            delay(500)
            client.freePermit("first", JSONObject().put("value", 1))
            // The timeout fails the test if freeing "first" woke the wrong waiter and left first
            // blocked.
            assertEquals(1, withTimeout(5000L) { first.await() }!!.getInt("value"))
            client.freePermit("second", JSONObject().put("value", 2))
            assertEquals(2, second.await()!!.getInt("value"))
        } finally {
            // Untracked in finally, as sharedInstance is kept across tests.
            client.untrackRequest("first")
            client.untrackRequest("second")
        }
    }
}
