/*
 * Robolectric tests of the agent features, run against a ChatServer that each test instance
 * creates: the agent store in settings, switching agents on the main screen, and the Compose agent
 * editor with its voice and voice-clone screens. windows() reads every attached root view from
 * WindowManagerGlobal, find() walks view trees, and nodes() gathers the unmerged Compose semantics
 * of every root. node, click and type find nodes by their joined label and call their semantics
 * actions, as a tap or an IME commit would. waitFor polls while advancing the main looper, so
 * every lookup tolerates asynchronous UI; @After stops the launcher, closes the server and clears
 * shared registries before the next test.
 */
package cc.obrolio

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import cc.axyz.obrolio.activity.CreateAgentActivity
import cc.axyz.obrolio.activity.SettingsActivity
import cc.axyz.obrolio.audio.impl.AudioSessionManager
import cc.axyz.obrolio.fragment.AgentStoreFragment
import cc.axyz.obrolio.fragment.ExtractResourcesCoroutine
import cc.axyz.obrolio.fragment.SettingsFragment
import cc.axyz.obrolio.iot.core.PluginRegistry
import cc.axyz.obrolio.security.DeviceConfig
import cc.axyz.obrolio.tools.mcp.AgentState
import cc.axyz.obrolio.tools.mcp.AgentStore
import cc.axyz.obrolio.tools.mcp.McpAgentRegistry
import cc.axyz.obrolio.ui.model.AgentData
import cc.axyz.obrolio.ui.model.McpServerItem
import cc.axyz.obrolio.ui.model.ServerStatus
import chatserver.ChatServer
import chatserver.cloudLog
import chatserver.cloud
import chatserver.installProot
import com.google.common.util.concurrent.w_2
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

/**
 * Agents against the stand-in cloud (stubs/chatserver/Agents.kt): the store of a device whose code
 * the server registered (the app state such a device has: `app_activate` set), switching agents on
 * the main screen, the Compose editor with its voice and voice-clone routes, driven through their
 * semantics as a user would.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class AgentsTest {
    /**
     * JUnit creates a new test instance for each test, so each test gets a fresh server, which
     * stop() closes.
     */
    private val server = ChatServer()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Stored under app_activate in start(); the store test expects its registration request to
     * begin with this code and a space.
     */
    private val code = "code-of-this-device"

    @Before
    fun start() {
        startSettings("server_address" to server.wsUrl, "ota_server_address" to server.otaUrl,
            "vendor_server_address" to server.wsUrl.replace("ws://", "http://").substringBefore("/obrolio"),
            "app_activate" to code)
        // Every data source handed to ShadowMediaPlayer is reported with a 4000 ms duration and no
        // preparation delay, so the voice previews can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(4000, 0) }
    }

    @After
    fun stop() {
        // The launcher is stopped first, while the server it may be talking to is still open.
        AgentState.launcher?.stop()
        server.close()
        // The registry's servers map outlives the test instance, so the entry that
        // storeMenuCreatesAnAgentInTheEditor adds is removed here.
        McpAgentRegistry.servers.clear()
        // The condition `!= true` also holds when there is no instance or no client, so teardown
        // only waits when a client is still connected.
        waitFor { AudioSessionManager.instance?.client?.connected != true }
    }

    // ---- driving the views and the Compose semantics ----

    private fun <T> waitFor(seconds: Int = 20, get: () -> T?): T {
        // The deadline uses wall-clock time, by default 20 s, while each round advances the main
        // looper by 50 ms of shadow time.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            val v = get()
            // Returns once get() gives something neither null nor false, so one helper serves both
            // conditions (Boolean lambdas) and lookups (nullable results).
            if (v != null && v != false) return v
            // On timeout the failure message lists every non-empty semantics label on screen,
            // which shows where the UI stopped.
            assertTrue("timed out; on screen: " + nodes().map { it.label() }.filter { it.isNotEmpty() }, System.currentTimeMillis() < end)
            // The real 10 ms sleep lets background threads, such as network and IO coroutines, run
            // between rounds.
            Thread.sleep(10)
        }
    }

    private fun windows(): List<View> {
        val g = Class.forName("android.view.WindowManagerGlobal")
        // Reads, by reflection, the private mViews list of the platform's WindowManagerGlobal
        // singleton, which holds the root view of each attached window, so dialogs and popups are
        // searched as well as activities.
        val views = g.getDeclaredField("mViews").apply { isAccessible = true }.get(g.getMethod("getInstance").invoke(null)) as List<*>
        // toList() takes a snapshot before filtering; entries that are not Views are dropped.
        return views.toList().filterIsInstance<View>()
    }

    /**
     * Depth-first: the root comes first, then each child's subtree in child order, so callers that
     * take lastOrNull() get the last match in that order.
     */
    private fun <T> find(v: View, type: Class<T>): List<T> = (if (type.isInstance(v)) listOf(type.cast(v)) else emptyList()) +
        if (v is ViewGroup) (0 until v.childCount).flatMap { find(v.getChildAt(it), type) } else emptyList()

    private fun nodes(): List<SemanticsNode> {
        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { walk(it) }
        // measureAndLayoutForTest runs any pending measure and layout on each Compose root before
        // its tree is read, so the semantics reflect the latest state.
        return windows().flatMap { find(it, ViewRootForTest::class.java) }
            .onEach { it.measureAndLayoutForTest() }.flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    /**
     * Joins a node's Text pieces, its editable text and its content description with no separator,
     * skipping any that are absent: Text ["Rui"] gives "Rui", and Text ["名称"] with empty editable
     * text gives "名称".
     */
    private fun SemanticsNode.label(): String = listOfNotNull(
        config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text },
        config.getOrNull(SemanticsProperties.EditableText)?.text,
        config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString("")
    ).joinToString("")

    /**
     * Waits for an exact label match and takes the last one in walk order.
     */
    private fun node(label: String) = waitFor { nodes().lastOrNull { it.label() == label } }

    /**
     * Climbs from n through its parents until has() holds. For a Text node inside a Button, the
     * Text has no OnClick but the Button does.
     */
    private fun up(n: SemanticsNode, has: (SemanticsNode) -> Boolean): SemanticsNode {
        var p: SemanticsNode? = n
        while (p != null && !has(p)) p = p.parent
        // p!! throws when no ancestor qualifies, so a label with no clickable or editable
        // container fails the test at once.
        return p!!
    }

    private fun click(n: SemanticsNode) {
        // Calls the OnClick semantics action, the same callback a tap runs, without sending
        // pointer input.
        up(n) { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!.invoke()
    }

    private fun click(label: String) = click(node(label))

    private fun type(label: String, text: String) {
        // Calls SetText on the nearest editable ancestor of the labelled node, which sets the
        // field to text as a whole instead of appending to it.
        up(node(label)) { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
    }

    /**
     * Finds controls by the Button role where no usable label exists, as with the full-screen
     * editor's confirm button, taken as the last one.
     */
    private fun buttons() = nodes().filter { it.config.getOrNull(SemanticsProperties.Role) == Role.Button }

    /**
     * Waits until some window holds a ListView and returns the last one found; the agent picker
     * and the row menus are read through it.
     */
    private fun popupList() = waitFor { windows().flatMap { find(it, ListView::class.java) }.lastOrNull() }

    /**
     * Waits until the row at position item has been laid out, then reports an item click with that
     * position and an id equal to it.
     */
    private fun pick(item: Int) = popupList().let { it.performItemClick(waitFor { it.getChildAt(item) }, item, item.toLong()) }

    // ---- the app state these jobs start from ----

    private fun saveAgent(name: String, prompt: String): AgentData {
        // The record is saved with an empty first field and then read back by name; the tests use
        // the returned copy's id and filePath, and findAgent!! fails if the save did not persist
        // under that name.
        AgentStore.saveAgent(AgentData("", name, prompt))
        return AgentStore.findAgent(name)!!
    }

    private fun openStore(): Pair<SettingsActivity, AgentStoreFragment> {
        // setup() brings the settings activity to resumed; single() fails unless exactly one
        // SettingsFragment is attached.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val prefs = settings.supportFragmentManager.fragments.filterIsInstance<SettingsFragment>().single()
        prefs.findPreference<Preference>("iot_agent_list")!!.performClick()
        // The store fragment is added asynchronously under the tag "iot_agent_store", so the
        // lookup is polled; the activity is returned too, because the intents it starts are read
        // from it.
        return settings to waitFor { settings.supportFragmentManager.findFragmentByTag("iot_agent_store") as AgentStoreFragment? }
    }

    private fun openEditorFromStore(): CreateAgentActivity {
        val (settings, _) = openStore()
        // Robolectric records started activities instead of launching them, so the editor is built
        // by hand from the intent the add-agent menu item produced.
        shadowOf(settings).clickMenuItem(R.id.action_add_agent)
        val intent = shadowOf(settings).nextStartedActivity
        return Robolectric.buildActivity(CreateAgentActivity::class.java, intent).setup().get()
    }

    // The bottom bar's main button, the one after "取消" (its label is written escaped in the code).
    private fun createButton(): SemanticsNode {
        // The main button has no stable label, so it is found by position: the clickable ancestor
        // of "取消", then the sibling right after it.
        val cancel = up(node("取消")) { SemanticsActions.OnClick in it.config }
        val row = cancel.parent!!.children
        return row[row.indexOfFirst { it.id == cancel.id } + 1]
    }

    /**
     * One entry of the cloud voice list: id, name, a tag under tags[].tag_name, and demos for
     * emotions 0 and 2. For voice(5, "Rui", "女生") the demos are "5/0.mp3" and "5/2.mp3"; the two
     * emotion ids match the list that the voice test puts in server.cloud.emotions.
     */
    private fun voice(id: Int, name: String, tag: String) = JSONObject().put("id", id).put("voice_name", name)
        .put("description", "$tag voice").put("label", "new").put("gender", "female")
        .put("tags", JSONArray().put(JSONObject().put("tag_name", tag)))
        .put("voice_audio_path_v2", JSONArray().put(JSONObject().put("emotion", 0).put("demoPath", "$id/0.mp3"))
            .put(JSONObject().put("emotion", 2).put("demoPath", "$id/2.mp3")))

    // ---- one test per job ----

    @Test
    fun agentStoreListsTriesItsSyncShowsDetailsAndDeletes() {
        // Lists one saved agent, sees its sync refused, opens its details and deletes it, each
        // step through the row's own controls.
        val agent = saveAgent("Tea tutor", "You teach tea.")
        val (_, store) = openStore()
        val list = store.requireView().findViewById<RecyclerView>(R.id.container)
        // The row is polled because the RecyclerView binds it after a layout pass.
        val row = waitFor { list.getChildAt(0) }
        assertEquals("Tea tutor", row.findViewById<TextView>(R.id.plugin_title).text.toString())

        // The sync asks the registration server with the device's code; it refuses, and the local
        // agents stay as they were.
        val fetch = waitFor { server.cloudLog.registrations.firstOrNull() }
        // The request begins with the device code followed by a space, as set in start().
        assertTrue(fetch.startsWith("$code "))
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("刷新失败") == true }
        // refreshSucceeded is a shared flag that stays false after the refused sync.
        assertFalse(AgentStoreFragment.refreshSucceeded.get())

        row.findViewById<View>(R.id.plugin_more).performClick()
        // In the row's menu, item 0 opens the details dialog and item 1 (used below) asks to
        // delete.
        pick(0)
        val details = ShadowDialog.getLatestDialog()
        assertEquals("Tea tutor", details.findViewById<TextView>(R.id.tv_role_title).text.toString())
        assertEquals("You teach tea.", details.findViewById<TextView>(R.id.tv_role_desc).text.toString())
        // The details dialog is dismissed so the next getLatestDialog() returns the delete
        // confirmation.
        details.dismiss()

        row.findViewById<View>(R.id.plugin_more).performClick()
        pick(1)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // After the positive button confirms, the list empties and its empty view shows "暂无智能体".
        waitFor { store.requireView().findViewById<TextView>(R.id.emptyView).text.toString() == "暂无智能体" }
        // Both the agent's file and its entry in the store are gone after the delete.
        assertFalse(File(agent.filePath!!).exists())
        assertNull(AgentStore.findAgent("Tea tutor"))
    }

    /**
     * Picks an agent on the main screen; typed chat then goes to the agent app, and the mic
     * session names the agent, until the default entry hands the chat back to the chat server.
     */
    @Test
    fun pickingAnAgentOnTheMainScreenLoadsItsAgentAppWhichAnswersTheChatUntilTheDefaultIsPicked() {
        saveAgent("Tea tutor", "You teach tea.")
        // Two agents give the picker a real choice; the second one's filePath is later matched
        // against the listen message.
        val agent = saveAgent("Chess coach", "You coach chess.")
        // As installed on a device: proot in the native library folder (the stand-in), and the Alpine
        // bundle unpacked, which brings plugin_manage.sh and the agent app.
        app.applicationInfo.nativeLibraryDir = app.getDir("lib", 0).also { installProot(it) }.path
        // Unpacking runs in the background on the IO dispatcher; an executable busybox-static is
        // taken as the sign that it finished.
        CoroutineScope(Dispatchers.IO).launch { ExtractResourcesCoroutine(app).run() }
        waitFor { File(app.filesDir, "alpine/rootfs/bin/busybox-static").canExecute() }
        installAsh(File(app.filesDir, "alpine/rootfs"))
        // Granting RECORD_AUDIO lets the later mic press start listening without a permission
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The main screen is treated as ready once the session from w_2.voiceController() is
        // initialized and its recorder is not playing.
        waitFor { w_2.voiceController().session?.run { initialized && !recorder.sessionState.isPlaying } == true }
        // The start's activation code is shown first: its row, coming late, would stand after an answer.
        waitFor { main.adapter.messages.any { it?.ssb != null } }
        // Opens the agent button's popup and clicks the row whose adapter item equals name;
        // first() throws if there is no such row.
        fun pickAgent(name: String) {
            main.findViewById<View>(R.id.btn_agent).performClick()
            val list = popupList()
            pick((0 until list.adapter.count).first { list.adapter.getItem(it) == name })
        }
        // Sets the text and fires IME_ACTION_SEND, as the keyboard's send key would.
        fun type(text: String) {
            main.editText.setText(text)
            main.editText.onEditorAction(EditorInfo.IME_ACTION_SEND)
        }
        fun chat() = main.adapter.messages.map { it?.content }
        // Switches the main screen to keyboard input, so messages are sent through editText.
        main.findViewById<View>(R.id.btn_keyboard).performClick()
        pickAgent("Chess coach")

        val dialog = ShadowDialog.getLatestDialog() as ProgressDialog
        // The pick shows a progress dialog and saves the choice both in DeviceConfig and in the
        // device_current_agent preference.
        assertEquals("正在加载: Chess coach...", shadowOf(dialog).message.toString())
        assertEquals("Chess coach", DeviceConfig.currentAgent)
        assertEquals("Chess coach", PreferenceManager.getDefaultSharedPreferences(app).getString("device_current_agent", null))
        // The agent app, started with the ports of the app's servers, reports ready over JSON-RPC.
        waitFor { !dialog.isShowing }
        // Its registration on the plugin socket is read on another thread than its "ready".
        waitFor { PluginRegistry.pluginsByName["global_agent_app"] }
        // Typed messages go to the agent app, which answers each from the agent it asked for.
        for (text in listOf("e4 or d4?", "and after Nf3")) {
            type(text)
            // The last two chat rows must be the text and its reply: "e4 or d4?" is answered with
            // "Chess coach heard \"e4 or d4?\" (3 words). You coach chess.", the word count, then
            // the agent's prompt.
            waitFor { chat().takeLast(2) == listOf(text, "Chess coach heard \"$text\" (3 words). You coach chess.") }
        }
        // No message with state "detect" reached the chat server while the agent handled the typed
        // chat.
        assertTrue(server.received.none { it.optString("state") == "detect" })

        main.findViewById<View>(R.id.btn_mic).performClick()
        val listen = waitFor { server.received.firstOrNull { it.optString("type") == "listen" && it.optString("state") == "start" } }
        // The listen start carries client_agent, equal to the agent file's name without its
        // extension, which ties the voice session to the picked agent.
        assertEquals(File(agent.filePath!!).nameWithoutExtension, listen.getString("client_agent"))

        // The default entry gives the chat back to the chat server.
        pickAgent("💬 默认")
        type("back to you")
        // The reply "You said: …" comes from the chat server, which shows the default entry took
        // the chat back from the agent app.
        waitFor { "You said: back to you" in chat() }
    }

    /**
     * Creates an agent through the editor opened from the store menu, then checks every field that
     * was typed or set on the saved record.
     */
    @Test
    fun storeMenuCreatesAnAgentInTheEditor() {
        // A server of the running hub, as its monitor keeps them.
        McpAgentRegistry.servers["fetch"] = McpServerItem("fetch", "F", "fetch", emptyList(), emptyList(), ServerStatus.ONLINE, 0, true)
        val editor = openEditorFromStore()
        // Text fields are found by their labels, which type() then replaces with the given text.
        type("名称", "Sea guide")
        type("提示词", "You know the sea.")
        // The full-screen editor edits the same prompt.
        click("全屏编辑")
        // In the full-screen editor the field's only label is its current text, so it is found by
        // the prompt typed before.
        type("You know the sea.", "You know the sea and its ships.")
        // The full-screen editor's confirm control has no label, so the last Button-role node is
        // used.
        click(buttons().last())
        type("智能体的短期记忆 (自动生成)", "met at the harbour")
        // The hub's server switched on under MCP (the first checkbox, beside "工具 - MCP"), which is switched off
        // and, after a visit to the voice list, on again: what was typed and set is still there.
        val mcp = { node("工具 - MCP"); nodes().first { it.config.getOrNull(SemanticsProperties.Role) == Role.Checkbox } }
        click(mcp())
        click("fetch")
        click(mcp())
        // A round trip through the voice list: 保存 closes it, and the edits made before must
        // survive.
        click("[点击设置]")
        click("保存")
        click(mcp())
        click("如何配置智能体")
        // The help link starts an activity; only the path of its data URI is checked.
        assertEquals("/ide/agent", waitFor { shadowOf(editor).nextStartedActivity }.data!!.path) // the app's guide to agents

        click(createButton())
        waitFor { editor.isFinishing }
        // single() also proves that creating the agent saved exactly one record.
        val saved = AgentStore.listAgents().single()
        assertEquals("Sea guide", saved.name)
        assertEquals("You know the sea and its ships.", saved.prompt)
        assertEquals("met at the harbour", saved.memory)
        // ["fetch"] shows that the server chosen before the MCP switch went off and on again is
        // still on the agent.
        assertEquals(listOf("fetch"), saved.tools)
        // needReload holds the agent's name, so the store knows to load the new agent again.
        assertTrue("Sea guide" in AgentStoreFragment.needReload)
    }

    /**
     * Sets an avatar for an agent opened from its store row; the picked image is cropped and
     * stored under the agent's id.
     */
    @Test
    fun anAgentsAvatarIsPickedCroppedAndStoredInItsFolder() {
        val agent = saveAgent("Tea tutor", "You teach tea.")
        val (settings, store) = openStore()
        waitFor { store.requireView().findViewById<RecyclerView>(R.id.container).getChildAt(0) }
            .findViewById<View>(R.id.plugin_settings).performClick()
        val editor = Robolectric.buildActivity(CreateAgentActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        // With no picture yet, the avatar shows the name's first letter.
        click("T")
        // Tapping the avatar starts an activity for a result; the test waits until that request
        // exists before answering it.
        waitFor { shadowOf(editor).peekNextStartedActivityForResult() }
        pickAndCrop(editor, Bitmap.createBitmap(600, 700, Bitmap.Config.ARGB_8888))
        val stored = BitmapFactory.decodeFile(File(app.filesDir, "Agents/${agent.id}.jpg").path)
        // A 600×700 input is stored as a 512×512 JPEG at Agents/<id>.jpg in filesDir.
        assertEquals(listOf(512, 512), listOf(stored.width, stored.height))
        // Once the stored picture is in place, the avatar's content description names the agent.
        waitFor { nodes().any { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("Tea tutor") == true } }
    }

    /**
     * Picks a cloud voice by tag, previews two emotions, sets the volume and saves, then checks
     * the voice stored on the agent.
     */
    @Test
    fun aVoiceFromTheCloudIsPreviewedTunedAndSavedOnTheAgent() {
        server.cloud.emotions = JSONArray("""[{"id":0,"name_cn":"默认","name_en":"Default"},{"id":2,"name_cn":"开心","name_en":"Joy"}]""")
        // The voices carry different tags (男生 and 女生), so a tag filter should leave only one of
        // them.
        server.cloud.voices = JSONArray().put(voice(1, "Old Lu", "男生")).put(voice(5, "Rui", "女生"))
        val editor = openEditorFromStore()
        type("名称", "Singer")
        click("[点击设置]")
        click("女生")
        // After the 女生 filter, Old Lu, tagged 男生, must be gone from the list.
        waitFor { nodes().none { it.label() == "Old Lu" } }
        click("Rui")
        val vm = editor.voiceViewModel
        // The playing id is the string "5", taken from voice(5, …); the player must also be
        // playing.
        waitFor { vm.state.value.playingVoiceId == "5" && vm.player?.isPlaying == true }
        // Another emotion plays that emotion's demo.
        click("开心")
        waitFor { vm.state.value.selectedEmotionId == 2 && vm.player?.isPlaying == true }
        // Only the first node with a SetProgress action is moved to 4; the saved volume of 4f
        // below shows that this slider is the volume.
        nodes().filter { SemanticsActions.SetProgress in it.config }[0].config[SemanticsActions.SetProgress].action!!.invoke(4f)
        click("保存")
        // Waits until the editor shows Rui again after the voice screen has been saved.
        node("Rui")
        click(createButton())
        waitFor { editor.isFinishing }
        // Both !! fail the test if the agent was not saved or has no voice.
        val voice = AgentStore.findAgent("Singer")!!.voice!!
        assertEquals("5", voice.id)
        assertEquals("Rui", voice.name)
        assertEquals(4f, voice.volume)
        // The emotion chosen last (2), not the default (0), is the one stored.
        assertEquals(2, voice.emotion!!.id)
    }

    /**
     * Clones a voice from an uploaded file: pick, play, test synthesis, then save under a trimmed
     * name, and check what the server kept.
     */
    @Test
    fun aClonedVoiceIsUploadedTestedAndSavedUnderAName() {
        // The clone screen opens from the voice list: the card under the clone filter.
        val editor = openEditorFromStore()
        click("[点击设置]")
        click("声音复刻")
        click("点击添加声音")
        click("文件上传")
        click("点击此处上传")
        val pick = shadowOf(editor).nextStartedActivity
        // Uploading asks the system document picker, through ACTION_OPEN_DOCUMENT, for the file.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.action)
        // 3000 bytes cycling 0 to 250; the size matches the 3000 that PickedFiles reports for the
        // file.
        val sample = File(app.cacheDir, "sample.m4a").apply { writeBytes(ByteArray(3000) { (it % 251).toByte() }) }
        // A document provider offering the file, as the system picker hands it over.
        Robolectric.setupContentProvider(PickedFiles::class.java, "picked")
        val picked = Uri.parse("content://picked/sample.m4a")
        // The shadow resolver serves the sample's bytes for the picked URI; the provider only
        // answers the name and size query.
        shadowOf(app.contentResolver).registerInputStream(picked, sample.inputStream())
        // Delivers the picker's answer as if the user had picked the file.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, Intent().setData(picked))
        click("Play")
        waitFor { editor.voiceCloneViewModel.state.value.isPlaying }
        click("Pause")

        click("测试合成")
        waitFor { ShadowToast.getTextOfLatestToast() == "合成成功" }
        // single() needs the test synthesis to have uploaded exactly one sample, keyed by the
        // voice id the server assigned.
        val voiceId = server.cloud.samples.keys.single()
        // The server received exactly the sample's bytes.
        assertTrue(sample.readBytes().contentEquals(server.cloud.samples[voiceId]))
        click("保存")
        // The name has spaces at both ends; the saved clone below is named "My voice", without
        // them.
        type("声音名称", " My voice ")
        click("确定")
        // The saved clone is back in the voice list, selected under the clone filter.
        node("My voice")
        // The cloud keeps exactly one clone, with the trimmed name and the id from the upload.
        assertEquals(JSONObject().put("name", "My voice").put("id", voiceId).toString(), server.cloud.clones.single().toString())
        assertEquals("声音复刻", editor.voiceViewModel.state.value.selectedTopFilter)
        // After saving, the voice list returns with the clone filter and the new voice selected.
        assertEquals(voiceId, editor.voiceViewModel.state.value.selectedVoiceId)
    }

    // ---- rules the jobs rest on ----

    @Test
    fun theStoreNeedsTheCodeAndARecordingUnderFiveSecondsIsRefused() {
        // Removing the code and calling loadSettings again makes DeviceConfig's in-memory value
        // follow the preferences.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("app_activate").commit()
        DeviceConfig.loadSettings(app)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.supportFragmentManager.fragments.filterIsInstance<SettingsFragment>().single()
            .findPreference<Preference>("iot_agent_list")!!.performClick()
        // Without a code the store refuses with a toast, and the store fragment is never added.
        assertEquals("服务器密钥未注册，请先注册", ShadowToast.getTextOfLatestToast())
        assertNull(settings.supportFragmentManager.findFragmentByTag("iot_agent_store"))

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The editor opens directly on the clone screen through the "destination" extra.
        val editor = Robolectric.buildActivity(CreateAgentActivity::class.java,
            Intent(app, CreateAgentActivity::class.java).putExtra("destination", "voice_clone")).setup().get()
        click("开始录音")
        waitFor { editor.voiceCloneViewModel.state.value.isRecording }
        // Recording is stopped right after it starts, far under five seconds, so it is refused and
        // no audioPath is kept.
        click("停止录音")
        waitFor { ShadowToast.getTextOfLatestToast() == "请至少录制5秒以上的音频" }
        assertNull(editor.voiceCloneViewModel.state.value.audioPath)
    }
}

class PickedFiles : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(arrayOf("_display_name", "_size")).apply { addRow(arrayOf<Any>(uri.lastPathSegment!!, 3000)) }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
