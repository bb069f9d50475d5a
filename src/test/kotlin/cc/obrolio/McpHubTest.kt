package cc.obrolio

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.WindowRecomposerFactory
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceManager
import cc.axyz.obrolio.activity.CreateAgentActivity
import cc.axyz.obrolio.activity.SettingsActivity
import cc.axyz.obrolio.fragment.SettingsFragment
import cc.axyz.obrolio.rpc.LazyHolder
import cc.axyz.obrolio.rpc.PluginRpcClient
import cc.axyz.obrolio.service.DownloadService
import cc.axyz.obrolio.tools.mcp.AgentStore
import cc.axyz.obrolio.tools.mcp.McpSettings
import cc.axyz.obrolio.ui.model.AgentData
import cc.axyz.obrolio.ui.screens.MarketItem
import chatserver.ChatServer
import chatserver.installProot
import com.google.common.util.concurrent.AppState
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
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
import org.robolectric.shadows.ShadowPowerManager

/**
 * The MCP hub against the stand-in of stubs/chatserver (Hub.kt): installed from the settings
 * switch through DownloadService and started by the proot stand-in of stubs/proot, then managed
 * from CreateAgentActivity's server list and market. The Compose screens are read and clicked
 * through their semantics.
 */
@RunWith(RobolectricTestRunner::class)
class McpHubTest {
    private val server = ChatServer()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        startSettings("vendor_server_address" to server.otaUrl.substringBefore("/obrolio"))
    }

    @After
    fun stop() {
        McpSettings.mcpHubJob?.cancel()
        McpSettings.mcpHubMonitorJob?.cancel()
        McpSettings.launcherStatus?.stop()
        server.hub.close()
        server.close()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    private fun waitFor(seconds: Int = 20, cond: () -> Boolean) =
        waitOnMain(seconds, stepMs = 100, pauseMs = 20, settle = true, message = { "timed out; on screen: " + nodes().map { label(it) }.filter { it.isNotEmpty() } }, cond = cond)

    // Every window's Compose content (activities, dialogs, menus) as merged semantics nodes, laid out
    // first: Robolectric draws no frame, and Compose runs a pending measure (which composes a lazy
    // list's rows) only when drawing.
    @Suppress("UNCHECKED_CAST")
    private fun nodes(): List<SemanticsNode> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }
            .get(global.getMethod("getInstance").invoke(null)) as List<View>
        fun roots(v: View): List<RootForTest> = if (v is RootForTest) listOf(v)
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } } ?: emptyList()
        return views.toList().flatMap { roots(it) }.flatMap { it.measureAndLayoutForTest(); it.semanticsOwner.getAllSemanticsNodes(true) }
    }

    private fun label(n: SemanticsNode) = ((n.config.getOrNull(SemanticsProperties.Text) ?: emptyList()).map { it.text } +
        (n.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())).joinToString(" ")

    private fun shows(text: String) = nodes().any { label(it).contains(text) }

    // The last clickable node labelled text, else the last whose label holds it.
    private fun click(text: String) {
        waitFor { nodes().any { label(it).contains(text) && SemanticsActions.OnClick in it.config } }
        val clickable = nodes().filter { SemanticsActions.OnClick in it.config }
        (clickable.lastOrNull { label(it) == text } ?: clickable.last { label(it).contains(text) })
            .config[SemanticsActions.OnClick].action!!()
        idle()
    }

    private fun type(text: String, into: (SemanticsNode) -> Boolean = { true }) {
        nodes().last { SemanticsActions.SetText in it.config && into(it) }.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        idle()
    }

    // A hub the app installed earlier and runs: the stand-in serves it, and the app's hub settings
    // hold its port and token as setupEnvironment left them.
    private fun runningHub() {
        McpSettings.port = ServerSocket(0).use { it.localPort }
        McpSettings.token = "t" + System.nanoTime()
        server.hub.start(McpSettings.port, McpSettings.token)
    }

    private fun openFromSettings(): CreateAgentActivity {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val fragment = settings.supportFragmentManager.fragments.filterIsInstance<SettingsFragment>().single()
        fragment.onPreferenceTreeClick(fragment.findPreference("iot_mcp_list")!!)
        val intent = shadowOf(settings).nextStartedActivity
        assertEquals("mcp_server_list", intent.getStringExtra("destination"))
        return Robolectric.buildActivity(CreateAgentActivity::class.java, intent).setup().get()
    }

    @Test
    fun hubSwitchDownloadsUnpacksWritesItsEnvAndStartsTheHub() {
        // The plugin sockets (RPC_PORT, THING_PORT) are up, as the hub's .env needs them.
        LazyHolder.instance.boundPort = 40001
        PluginRpcClient.sharedInstance.counter = 40002
        // proot is the stand-in; the app finds it where Android unpacks native libraries.
        app.applicationInfo.nativeLibraryDir = app.getDir("lib", 0).also { installProot(it) }.path
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val fragment = settings.supportFragmentManager.fragments.filterIsInstance<SettingsFragment>().single()
        val hub = fragment.findPreference<CheckBoxPreference>("app_mcp_hub")!!
        hub.performClick()
        val intent = shadowOf(app).nextStartedService
        assertEquals(DownloadService::class.java.name, intent.component!!.className)
        // Started twice (the second start finds the setup running); the CPU lock goes with the service.
        val service = Robolectric.buildService(DownloadService::class.java, intent).create().startCommand(0, 1).startCommand(0, 2)

        waitFor(60) { server.hub.apiPort != 0 && hub.isEnabled }
        val env = File(app.filesDir, "proot/mcphub/app/.env").readLines()
        assertTrue(env.containsAll(listOf("PORT=${McpSettings.port}", "API_TOKEN=${McpSettings.token}", "HOST=127.0.0.1", "RPC_PORT=40001", "THING_PORT=40002")))
        assertTrue(File(app.filesDir, "alpine/rootfs/root/.env").readLines().contains("MCP_HUB_TOKEN=${McpSettings.token}"))
        // start.sh ran under proot and the hub listens where the app wrote, with its token.
        assertEquals(McpSettings.port, server.hub.apiPort)
        assertEquals(McpSettings.token, server.hub.token)
        assertTrue(hub.isChecked)
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("app_mcp_hub", false))
        assertEquals("启动MCPHub服务，用于统一管理MCP", hub.summary)
        // The archives were unpacked and removed.
        assertFalse(File(app.filesDir, "mcphub.tar").exists())
        assertFalse(File(app.filesDir, "proot/mcphub/mcphub-container.tar").exists())
        // The monitor reads the hub's servers with the token.
        waitFor { server.hub.requests.any { it.startsWith("GET /api/servers") } }
        service.destroy()
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    // A popup (the row's settings menu) polls its place on screen every frame, which under
    // Robolectric's paused looper never ends: the windows get the policy compose's own test rule
    // gives them, under which such endless frame loops stop.
    @OptIn(InternalComposeUiApi::class)
    private fun <R> withFiniteAnimations(block: () -> R): R = WindowRecomposerPolicy.withFactory(object : WindowRecomposerFactory {
        override fun createRecomposer(windowRootView: View) = windowRootView.createLifecycleAwareWindowRecomposer(object : InfiniteAnimationPolicy {
            override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = throw CancellationException()
        })
    }, block)

    @Test
    fun serverListShowsTogglesEditsAddsToAgentsAndDeletes() = withFiniteAnimations {
        runningHub()
        server.hub.servers["fetch"] = JSONObject().put("command", "uvx").put("args", JSONArray().put("mcp-server-fetch")).put("type", "stdio")
        server.hub.tools["fetch"] = mapOf("fetch_url" to "Fetches a URL")
        AgentStore.saveAgent(AgentData(id = "", name = "Helper"))
        val activity = openFromSettings()

        waitFor { shows("fetch") && shows("可使用") && shows("fetch_url") && shows("Fetches a URL") }

        // Disable
        click("Settings")
        click("禁用")
        waitFor { shows("已禁用") }
        assertTrue(server.hub.requests.contains("POST /api/servers/fetch/toggle {\"enabled\":false}"))

        // Edit the JSON (the stored type is kept)
        click("Settings")
        click("编辑")
        waitFor { shows("编辑配置") }
        type("""{"mcpServers":{"fetch":{"command":"uvx","args":["mcp-server-fetch","--ignore-robots-txt"]}}}""")
        click("保存")
        waitFor { server.hub.requests.any { it.startsWith("PUT /api/servers/fetch") } }
        assertEquals(2, server.hub.servers["fetch"]!!.getJSONArray("args").length())
        assertEquals("stdio", server.hub.servers["fetch"]!!.getString("type"))
        // A renamed server is no server of the hub's: nothing is sent, and the app does not crash
        click("Settings")
        click("编辑")
        waitFor { shows("编辑配置") }
        type("""{"mcpServers":{"fetch2":{"command":"uvx"}}}""")
        click("保存")
        waitFor { !shows("编辑配置") }
        assertEquals(1, server.hub.requests.count { it.startsWith("PUT /api/servers/") })
        assertEquals("", AppState.getLastException(app))

        // Add to the agent
        click("Add to Agent")
        click("Helper")
        click("确认")
        waitFor { shows("已添加至") }
        assertTrue(File(AgentStore.findAgent("Helper")!!.filePath!!).readText().contains("\"fetch\""))

        // Docs: the guide to MCP (the address is the app's)
        click("了解更多")
        assertEquals("/ide/model-context-protocol", shadowOf(activity).nextStartedActivity.data!!.path)

        // Delete
        click("Settings")
        click("删除")
        click("确认")
        waitFor { shows("没有MCP Servers, 请添加") }
        assertTrue(server.hub.requests.any { it.startsWith("DELETE /api/servers/fetch") })
        assertTrue(server.hub.servers.isEmpty())
    }

    @Test
    fun marketListsSearchesShowsToolsInstallsAndConfigures() {
        runningHub()
        for ((name, title) in listOf("fetch" to "Fetch", "time" to "Time")) {
            server.hub.market.add(JSONObject().put("name", name).put("display_name", title)
                .put("description", "$title server").put("tags", JSONArray().put("tools")).put("homepage", "")
                .put("installations", JSONObject().put("uvx", JSONObject().put("type", "stdio").put("command", "uvx")
                    .put("args", JSONArray().put("mcp-server-$name")).put("recommended", true).put("description", "by uvx")))
                .put("tools", JSONArray().put(JSONObject().put("name", "${name}_tool").put("description", "$title tool"))))
        }
        openFromSettings()
        click("添加")
        waitFor { shows("Fetch server") && shows("Time server") }

        type("time") { it.config.getOrNull(SemanticsProperties.EditableText) != null }
        waitFor { !shows("Fetch server") && shows("Time server") }
        type("") { it.config.getOrNull(SemanticsProperties.EditableText) != null }

        // Details and tools
        click("F")
        waitFor { shows("fetch_tool") && shows("Fetch tool") }
        click("关闭")

        // Install
        click("Fetch")
        waitFor { shows("确认安装该MCP服务？") }
        click("确认")
        waitFor { server.hub.servers.containsKey("fetch") }
        assertEquals("uvx", server.hub.servers["fetch"]!!.getString("command"))
        assertEquals("stdio", server.hub.servers["fetch"]!!.getString("type"))

        // Configure the installed one
        waitFor { !shows("确认安装该MCP服务？") }
        click("Fetch")
        waitFor { shows("编辑配置") }
        type("""{"mcpServers":{"fetch":{"command":"uvx","args":["mcp-server-fetch"],"env":{"USER_AGENT":"obrolio"}}}}""")
        click("保存")
        waitFor { server.hub.requests.any { it.startsWith("PUT /api/servers/fetch") } }
        assertEquals("obrolio", server.hub.servers["fetch"]!!.getJSONObject("env").getString("USER_AGENT"))
    }

    @Test
    fun hubRulesOnRegisteringAndTheToken() = runBlocking {
        runningHub()
        // A url needs sse or streamable-http; neither url nor command is refused before the hub.
        assertEquals(false to "Invalid type, url must be sse or streamable-http.",
            McpSettings.addServer("a", "", "http://127.0.0.1:9/mcp", "stdio", emptyList(), emptyMap()))
        assertEquals(false to "url or command must be set.", McpSettings.addServer("b", "", "", "", emptyList(), emptyMap()))
        assertTrue(server.hub.requests.isEmpty())
        assertTrue(McpSettings.addServer("c", "", "http://127.0.0.1:9/mcp", "sse", emptyList(), emptyMap()).first)
        assertEquals("sse", server.hub.servers["c"]!!.getString("type"))
        // A server offering nothing is listed as offline; with a wrong token the hub lists nothing.
        assertEquals("OFFLINE", McpSettings.hubManager.fetchServers().single().status.name)
        McpSettings.token = "wrong"
        assertTrue(McpSettings.hubManager.fetchServers().isEmpty())
        // A market entry with no display name is listed, and an installation of an unknown type keeps no type.
        val entry = JSONObject("""{"name":"box","installations":{"docker":{"type":"docker","command":"docker"}}}""")
        val items = Class.forName("cc.axyz.obrolio.ui.model.LoadMarketLambdaKt").getMethod("marketItems", JSONArray::class.java, Set::class.java, List::class.java)
            .invoke(null, JSONArray().put(entry), emptySet<String>(), McpSettings.colors) as List<*>
        assertFalse(JSONObject((items.single() as MarketItem).installJson).getJSONObject("mcpServers").getJSONObject("box").has("type"))
    }
}
