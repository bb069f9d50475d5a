/*
 * Robolectric tests that install the local chat server from the settings, edit it through
 * ServerConfigActivity's Compose screens, save and restart it, and read its console. Each test
 * either installs through DownloadService or lays a ready server tree with layServerRootfs. The
 * screens are driven through semantics-node helpers, and each helper idles the main looper after
 * acting. Results are checked in .config.json and .config.yaml, by opening sockets, or in the
 * LogRingBuffer console. State is shared across tests through statics (LogRingBuffer,
 * DeviceConfig, MainActivity, serverBundle), so stop() must cancel and wait in order before the
 * next test runs.
 */
package cc.obrolio

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.preference.CheckBoxPreference
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.preference.PreferenceManager
import cc.axyz.obrolio.activity.ServerConfigActivity
import cc.axyz.obrolio.activity.SettingsActivity
import cc.axyz.obrolio.audio.impl.AudioSessionManager
import cc.axyz.obrolio.fragment.SettingsFragment
import cc.axyz.obrolio.security.DeviceConfig
import cc.axyz.obrolio.service.DownloadService
import cc.axyz.obrolio.tools.LogRingBuffer
import cc.axyz.obrolio.ui.model.server.ServerConfigViewModel
import cc.axyz.obrolio.ui.model.server.EdgeTtsDetail
import cc.axyz.obrolio.ui.model.server.SherpaAsrDetail
import chatserver.ChatServer
import chatserver.installProot
import chatserver.layServerRootfs
import chatserver.serverBundle
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import kotlinx.coroutines.job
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/**
 * The local chat server: installed from the settings, configured in ServerConfigActivity's screens,
 * saved and restarted, and its console. Where the app runs proot and the server bundle's start.sh,
 * the stand-ins of stubs/ run (stubs/proot, stubs/chatserver/LocalServer.kt): the stand-in chat
 * server in a process of its own, on the port of .config.json.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class LocalServerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The server tree lives under filesDir, and data is the directory holding .config.json and
     * .config.yaml that the assertions read.
     */
    private val rootfs = File(app.filesDir, "proot/obrolio-esp32-server")
    private val data = File(rootfs, "opt/obrolio-esp32-server/data")
    /**
     * JUnit builds a new instance for each test, so every test probes its own port.
     */
    private val port = freePort()

    @Before
    fun start() {
        // Committed synchronously rather than applied, so activities built later in the test
        // already read the value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("agreement_show", false).commit()
        MainActivity.deviceRegistered = true
        val nativeDir = File(app.filesDir.parentFile, "native")
        installProot(nativeDir)
        // The app's nativeLibraryDir is pointed at the directory installProot just filled, so the
        // two paths must stay the same.
        app.applicationInfo.nativeLibraryDir = nativeDir.path
    }

    @After
    fun stop() {
        // A config screen's view model reads the console on a thread of its own and writes Compose state there; a
        // write still unapplied when the test ends would stall Compose on the main thread for the next tests.
        screens.forEach { screen ->
            val job = ViewModelProvider(screen.get())[ServerConfigViewModel::class.java].viewModelScope.coroutineContext.job
            screen.pause().stop().destroy()
            // Cancellation is cooperative, and isCompleted turns true only once the scope's
            // children have actually finished.
            waitFor { job.isCompleted }
        }
        LogRingBuffer.job?.cancel()
        // stop() is called again on every poll until no launcher or runner is left or the runner
        // reports finished, then the launcher is dropped so the next test starts without one.
        waitFor { LogRingBuffer.launcher?.stop(); LogRingBuffer.launcher?.runner?.finished != false }
        LogRingBuffer.launcher = null
        DeviceConfig.localServerEnabled.set(false)
        // The next test starts once the app has seen the link go down.
        waitFor { AudioSessionManager.instance?.client?.connected != true }
    }

    @Test
    fun installingFromSettingsUnpacksAndStartsTheServerAndTheChatUsesIt() {
        // use closes the vendor server at the end of the block, so the chat at the end can only be
        // answered by the local server.
        ChatServer().use { vendor ->
            serverBundle = serverBundle(File(app.cacheDir, "bundle").apply { mkdirs() }, port)
            // If the OTA URL lacks the suffix, it is used unchanged as the vendor address.
            val vendorUrl = vendor.otaUrl.removeSuffix("/obrolio/ota/")
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("vendor_server_address", vendorUrl)
                .putString("vendor_backup_server_address", vendorUrl).commit()
            // Reloaded after the commit so DeviceConfig sees the vendor addresses written just
            // above.
            DeviceConfig.loadSettings(app)
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
            val fragment = settings.supportFragmentManager.fragments.filterIsInstance<SettingsFragment>().single()
            // callChangeListener runs the preference's listener without a click and without
            // setting the checked state itself; the checked state is asserted later.
            fragment.findPreference<CheckBoxPreference>("app_obrolio_local_server")!!.callChangeListener(true)
            // Robolectric only records started services, so the intent is taken here and the
            // service is run by hand with flags 0 and start id 1.
            val intent = shadowOf(app).nextStartedService
            assertEquals("obrolio-esp32-server", intent.getStringExtra("type"))
            Robolectric.buildService(DownloadService::class.java, intent).create().startCommand(0, 1)

            // Allows 90 s for the download, unpacking and start until the server logs its
            // websocket address on this port.
            waitFor(90) { console().any { it.contains("websocket ws://127.0.0.1:$port/obrolio/v1/") } }
            // data/../start.sh resolves to opt/obrolio-esp32-server/start.sh in the rootfs.
            assertTrue(File(data, "../start.sh").exists())
            assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("app_obrolio_local_server", false))
            val switch = fragment.findPreference<CheckBoxPreference>("app_obrolio_local_server")!!
            // The switch is checked only after it is enabled again.
            waitFor { switch.isEnabled }
            assertTrue(switch.isChecked)
        }
        chat("hello local server")
    }

    @Test
    fun editsOnTheConfigScreensLandInConfigJson() {
        layServerRootfs(rootfs, port)
        val a = configScreen()
        click(a, "Server Settings")
        // type picks the first editable field whose whole current text equals the old value, so
        // these strings must match what the screen shows.
        type(a, "0.0.0.0", "127.0.0.1")
        type(a, "$port", "${port + 1}")
        toggle(a, "Enable Auth")
        click(a, "Add Token")
        click(a, "Return")
        click(a, "Prompt Settings")
        // currentPrompt returns the first editable text on the prompt screen.
        type(a, currentPrompt(a), "You are a helpful robot.")
        click(a, "Return")
        click(a, "ASR Settings")
        // A fresh SherpaAsrDetail's modelDir is the text the field shows before editing.
        type(a, SherpaAsrDetail().modelDir, "models/asr")
        click(a, "Back")
        click(a, "TTS Settings")
        type(a, EdgeTtsDetail().voice, "test-voice")
        click(a, "Back")
        click(a, "Plugins Settings")
        // An empty old value matches the first empty editable field on the screen.
        type(a, "", "https://weather.local") // the weather plugin's API host
        click(a, "Back")
        click(a, "Others Settings")
        toggle(a, "Enable Greeting")
        type(a, "10", "15")
        click(a, "Back")
        click(a, "Save")

        val json = JSONObject(File(data, ".config.json").readText())
        val server = json.getJSONObject("server")
        assertEquals("127.0.0.1", server.getString("ip"))
        assertEquals(port + 1, server.getInt("port"))
        assertTrue(server.getJSONObject("auth").getBoolean("enabled"))
        assertEquals(3, server.getJSONObject("auth").getJSONArray("tokens").length())
        assertEquals("You are a helpful robot.", json.getString("prompt"))
        assertEquals("models/asr", json.getJSONObject("ASR").getJSONObject("SherpaASR").getString("model_dir"))
        assertEquals("test-voice", json.getJSONObject("TTS").getJSONObject("EdgeTTS").getString("voice"))
        assertEquals("https://weather.local", json.getJSONObject("plugins").getJSONObject("get_weather").getString("api_host"))
        // Enable Greeting was toggled once, so a saved false means it started out true.
        assertFalse(json.getBoolean("enable_greeting"))
        assertEquals(15, json.getInt("tts_timeout"))
        // Listening on port + 1 shows the server was restarted on the saved port.
        waitFor(60) { listening(port + 1) }
    }

    @Test
    fun saveWritesConfigJsonAndRestartsTheServerOnItsNewPort() {
        layServerRootfs(rootfs, port)
        val a = configScreen()
        click(a, "Save")
        // The first Save starts the server on the original port, so the restart below has an old
        // process to replace.
        waitFor(60) { listening(port) }
        val next = freePort()
        click(a, "Server Settings")
        type(a, "$port", "$next")
        click(a, "Return")
        click(a, "Save")
        assertEquals(next, JSONObject(File(data, ".config.json").readText()).getJSONObject("server").getInt("port"))
        waitFor(60) { listening(next) }
        // Checked after the new port is up: the old process no longer accepts connections.
        assertFalse(listening(port))
        // The chat only uses the local server while this flag is on.
        DeviceConfig.localServerEnabled.set(true)
        chat("after the restart")
    }

    @Test
    fun customSettingsWriteTheYamlSyncItAndRestart() {
        layServerRootfs(rootfs, port)
        val a = configScreen()
        click(a, "Custom Settings")
        val next = freePort()
        // The old YAML must match the editor's text exactly, trailing newline included.
        type(a, "server:\n  port: $port\n", "server:\n  port: $next\nprompt: Speak briefly.\n")
        click(a, "Save")
        waitFor(60) { listening(next) }
        assertEquals("server:\n  port: $next\nprompt: Speak briefly.\n", File(data, ".config.yaml").readText())
        // config_sync.py wrote the YAML into .config.json
        val json = JSONObject(File(data, ".config.json").readText())
        assertEquals(next, json.getJSONObject("server").getInt("port"))
        assertEquals("Speak briefly.", json.getString("prompt"))
        // Back on the main screen.
        assertTrue(texts(a).contains("Server Settings"))
    }

    @Test
    fun consoleShowsTheServersOutputLiveWithoutEscapes() {
        layServerRootfs(rootfs, port)
        val a = configScreen()
        click(a, "Console Log")
        click(a, "Back")
        click(a, "Save")
        click(a, "Console Log")
        // Matched by the line's end, so any prefix before the level is not checked.
        waitFor(60) { texts(a).any { it.endsWith("INFO obrolio server: websocket ws://127.0.0.1:$port/obrolio/v1/") } }
        val line = nodes(a).flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
            .first { it.text.contains("obrolio server: websocket") }
        // No ESC character may reach the screen, so escape sequences are removed from the text.
        assertFalse(line.text.contains("\u001B"))
        // The colour survives as a span: the green span's range must cover exactly the text INFO.
        val green = line.spanStyles.first { it.item.color == androidx.compose.ui.graphics.Color.Green }
        assertEquals("INFO", line.text.substring(green.start, green.end))
    }

    @Test
    fun aServerThatExitsIsStartedAgain() {
        layServerRootfs(rootfs, port)
        val a = configScreen()
        click(a, "Save")
        waitFor(60) { listening(port) }
        val first = LogRingBuffer.launcher!!
        first.stop()
        // The identity check requires a new launcher object, not the stopped one listening again.
        waitFor(60) { LogRingBuffer.launcher !== first && listening(port) }
    }

    @Test
    fun llmNumbersKeepTheirTypesIntFieldsTakeWholeNumbers() {
        layServerRootfs(rootfs, port)
        // A minimal config that selects AliLLM, so the LLM screen shows its fields.
        File(data, ".config.json").writeText("""{"server":{"port":$port},"selected_module":{"LLM":"AliLLM"}}""")
        val a = configScreen()
        click(a, "LLM Settings")
        // max_tokens takes whole numbers: 512.6 is saved as 513 (see the assertion below).
        type(a, "500", "512.6")
        // 0.6 on frequency_penalty's -2..2 slider is saved as the integer 1.
        slide(a, -2f..2f, 0.6f) // frequency_penalty, an Int
        slide(a, 0f..2f, 1.2f) // temperature
        click(a, "Back")
        click(a, "Save")
        val ali = JSONObject(File(data, ".config.json").readText()).getJSONObject("LLM").getJSONObject("AliLLM")
        // get returns the stored object, so 513 passes only if it is stored as an Int, not as
        // 513.0.
        assertEquals(513, ali.get("max_tokens"))
        assertEquals(1, ali.get("frequency_penalty"))
        assertEquals(1.2, ali.getDouble("temperature"), 1e-3)
        waitFor(60) { listening(port) }
    }

    /**
     * Every config screen built is kept so stop() can tear each one down and wait for its view
     * model.
     */
    private val screens = mutableListOf<ActivityController<ServerConfigActivity>>()

    private fun configScreen() = Robolectric.buildActivity(ServerConfigActivity::class.java).setup().also { screens += it }.get()

    private fun currentPrompt(a: Activity) =
        nodes(a).firstNotNullOf { it.config.getOrNull(SemanticsProperties.EditableText)?.text }

    // The main screen's typed chat, answered by the local server (the chat uses it while it is on).
    private fun chat(text: String) {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.btn_keyboard).performClick()
        // After the keyboard button, typed text is sent with the IME send action.
        main.editText.setText(text)
        main.editText.onEditorAction(EditorInfo.IME_ACTION_SEND)
        // The reply is awaited in the adapter; messages may hold null entries.
        waitFor(30) { main.adapter.messages.any { it?.content == "You said: $text" } }
        waitFor { console().any { it.contains("received: ") && it.contains(text) } }
    }

    /**
     * The ring buffer can hold null slots, which are dropped.
     */
    private fun console() = LogRingBuffer.lines.filterNotNull()

    /**
     * A successful connect counts as listening; any exception counts as not listening.
     */
    private fun listening(p: Int) = try { Socket("127.0.0.1", p).close(); true } catch (e: Exception) { false }

    /**
     * The port is released when the socket closes, so it is only known to be free at the moment it
     * was probed.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    private fun waitFor(seconds: Int = 15, cond: () -> Boolean) {
        // Polls every 20 ms on the main thread; on timeout it reports the notification state and
        // the last 30 console lines without stack frames.
        waitOnMain(seconds, stepMs = 20, message = { "timed out; ${DownloadService.instance.get()?.getNotificationState()} console: ${console().filter { !it.contains("\tat ") }.takeLast(30)}" }, cond = cond)
        idle()
    }

    /**
     * Advances the main looper 10 × 20 ms, 200 ms in all.
     */
    private fun idle() = repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }

    // Compose: the semantics of the activity's content, as a person sees and uses it.
    private fun nodes(a: Activity): List<SemanticsNode> {
        // Pending Compose work is run first so the nodes reflect the last action.
        idle()
        // Requires a Compose root in the window: without one the cast of null throws.
        return (composeRoot(a.window.decorView) as ViewRootForTest).semanticsOwner.getAllSemanticsNodes(true)
    }

    /**
     * Depth-first, returning the first Compose root found.
     */
    private fun composeRoot(v: View): View? = if (v is ViewRootForTest) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { composeRoot(g.getChildAt(it)) } }

    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    private fun texts(a: Activity) = nodes(a).flatMap { it.texts() }

    private fun click(a: Activity, label: String) {
        // The first node in tree order that both carries the label and can be clicked.
        val node = nodes(a).first { label in it.texts() && it.config.getOrNull(SemanticsActions.OnClick) != null }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    private fun toggle(a: Activity, label: String) {
        val all = nodes(a)
        // The switch is the first toggleable node at or after the label; if the label is missing,
        // indexOfFirst gives -1 and drop throws.
        val node = all.drop(all.indexOfFirst { label in it.texts() })
            .first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    private fun slide(a: Activity, range: ClosedFloatingPointRange<Float>, value: Float) {
        // Sliders are told apart only by their exact range, so the first slider with that range is
        // set.
        val node = nodes(a).first { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.range == range }
        node.config[SemanticsActions.SetProgress].action!!.invoke(value)
        idle()
    }

    private fun type(a: Activity, old: String, new: String) {
        val node = nodes(a).first { it.config.getOrNull(SemanticsProperties.EditableText)?.text == old }
        // SetText replaces the field's whole text.
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(new))
        idle()
    }
}
