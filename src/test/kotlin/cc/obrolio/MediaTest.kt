/*
 * Drives the app's media features through its real screens under Robolectric, with the ChatServer
 * serving model zips, music and chat answers and recording the media paths requested. Each test
 * builds its activities, acts on views or Compose semantics nodes, and waits on the main looper
 * until the app's asynchronous work shows in views, files, preferences or shadows. The Live2D
 * tests run from the settings list through install, preview, import and selection to the avatar on
 * the main screen. The music test paces playback with the PacedAudioTrack shadow declared at the
 * end, the camera test supplies a back camera for CameraX, and the last test reads markdown spans
 * from a chat bubble.
 */
package cc.obrolio

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.params.StreamConfiguration
import android.hardware.camera2.params.StreamConfigurationDuration
import android.hardware.camera2.params.StreamConfigurationMap
import android.media.AudioTrack
import android.net.Uri
import android.opengl.GLSurfaceView
import android.provider.Settings
import android.text.Spanned
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.TextView
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.content.FileProvider
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import app.plugins.ModelViewHolder
import cc.axyz.obrolio.activity.CameraTestActivity
import cc.axyz.obrolio.activity.SettingsActivity
import cc.axyz.obrolio.audio.impl.AudioSessionManager
import cc.axyz.obrolio.fragment.Live2DListFragment
import cc.axyz.obrolio.fragment.SettingsFragment
import cc.axyz.obrolio.security.DeviceConfig
import cc.axyz.obrolio.service.FloatingCameraService
import cc.axyz.obrolio.service.MusicService
import chatserver.ChatServer
import chatserver.liveModels
import chatserver.mediaRequests
import com.google.common.util.concurrent.w_2
import io.noties.markwon.core.spans.EmphasisSpan
import io.noties.markwon.core.spans.StrongEmphasisSpan
import java.io.File
import java.nio.ByteBuffer
import live2d.EmojiRecorder
import live2d.GestureRecorder
import okhttp3.OkHttpClient
import okhttp3.Request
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.fakes.BaseCursor
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

/**
 * Live2D models (list, install, preview, import; the avatar on the main screen), music with lyrics,
 * the camera test screen and markdown emphasis, against the stand-in server's media endpoints.
 */
@RunWith(RobolectricTestRunner::class)
class MediaTest {
    /**
     * One server per test instance, and so per test.
     */
    private val server = ChatServer()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        // The vendor address is the OTA URL cut before its first "/obrolio"; Kotlin's
        // substringBefore returns the whole URL if it holds none.
        startSettings("server_address" to server.wsUrl, "ota_server_address" to server.otaUrl,
            "vendor_server_address" to server.otaUrl.substringBefore("/obrolio"))
        // A device Live2D runs on (the settings turn it off without an arm64 ABI).
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
        // The avatar's model is held for the whole process; each test starts without one.
        GestureRecorder.instance?.releaseInstance()
    }

    @After
    fun stop() {
        server.close()
        // Waits for the shared session to disconnect so the next test does not inherit it.
        waitFor { AudioSessionManager.instance?.client?.connected != true }
    }

    // Lets the main looper's clock run, so delays and frames (layout) happen.
    private fun waitFor(seconds: Int = 20, cond: () -> Boolean) = waitOnMain(seconds, stepMs = 50, pauseMs = 20, settle = true, cond = cond)

    private fun launch(): MainActivity {
        // The same readiness check as a chat start uses: initialized, nothing playing, audio queue
        // empty.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { w_2.voiceController().session?.run { initialized && !recorder.sessionState.isPlaying && recorder.sessionState.audioQueue.isEmpty() } == true }
        return activity
    }

    private fun type(a: MainActivity, text: String) {
        // The text field is revealed through the keyboard button only when hidden; the editor
        // action then sends the text as the send key would.
        if (a.editText.visibility != View.VISIBLE) a.findViewById<View>(R.id.btn_keyboard).performClick()
        a.editText.setText(text)
        a.editText.onEditorAction(EditorInfo.IME_ACTION_SEND)
    }

    private fun settings(): SettingsActivity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    private fun settingsFragment(s: SettingsActivity) =
        s.supportFragmentManager.fragments.filterIsInstance<SettingsFragment>().single()

    private fun openList(s: SettingsActivity, key: String): Live2DListFragment {
        settingsFragment(s).findPreference<Preference>(key)!!.performClick()
        // The key picks which preference opens the list; both keys used here lead to the fragment
        // tagged live2d_model_list.
        waitFor { s.supportFragmentManager.findFragmentByTag("live2d_model_list")?.isResumed == true }
        val list = s.supportFragmentManager.findFragmentByTag("live2d_model_list") as Live2DListFragment
        // The installed models, then the stand-in's catalogue.
        waitFor { list.models.map { it.dir } == liveModels }
        return list
    }

    private fun row(list: Live2DListFragment, dir: String): ModelViewHolder {
        // A dir not in the list gives -1, for which no holder ever appears and the wait fails.
        val i = list.models.indexOfFirst { it.dir == dir }
        // Holders exist only after layout, which the wait lets run.
        waitFor { list.binding!!.recyclerView.findViewHolderForAdapterPosition(i) != null }
        return list.binding!!.recyclerView.findViewHolderForAdapterPosition(i) as ModelViewHolder
    }

    private fun install(list: Live2DListFragment, dir: String) {
        // On a model not yet installed the preview button starts the install; the waits need
        // isInstalled with isInstalling cleared, then the row's remove button shown.
        row(list, dir).previewButton.performClick()
        waitFor { list.models.first { it.dir == dir }.run { isInstalled && !isInstalling } }
        waitFor { row(list, dir).removeButton.visibility == View.VISIBLE }
    }

    @Test
    fun live2dListInstallsPreviewsUninstallsImportsAndSelects() {
        val s = settings()
        val list = openList(s, "app_live2d_list")
        // A fresh start has nothing installed, so Fox's button still shows its install label.
        assertTrue(list.models.none { it.isInstalled })
        assertEquals("安装", row(list, "Fox").previewButton.text.toString())

        install(list, "Fox")
        // Installed models are unpacked under filesDir/live2d/<dir>, and the zip was fetched from
        // the server's /media/live2d/ path.
        val fox = File(app.filesDir, "live2d/Fox/Fox.model3.json")
        assertTrue(fox.exists())
        assertTrue(server.mediaRequests.contains("/media/live2d/Fox.zip"))
        // Its view made again while the fragment stays, the list shows each model once.
        s.supportFragmentManager.beginTransaction().detach(list).commitNow()
        s.supportFragmentManager.beginTransaction().attach(list).commitNow()
        waitFor { list.models.size >= liveModels.size }
        assertEquals(liveModels, list.models.map { it.dir })
        // The remove button carries its word, which spans it and goes with it.
        val word = { (row(list, "Fox").removeButton.parent as ViewGroup).getChildAt(1) as TextView }
        assertEquals("卸载", word().text.toString())
        // The label beside the remove button must be laid out to exactly the button's width, and
        // after removal its width drops to 0.
        assertTrue(word().width > 0 && word().width == row(list, "Fox").removeButton.width)

        // Preview: the model is kept and drawn over the list.
        row(list, "Fox").itemView.performClick()
        assertTrue(list.binding!!.l2dContainer.getChildAt(0) is GLSurfaceView)
        // Clicking the row's item view adds a GLSurfaceView to l2dContainer and stores Fox as
        // DeviceConfig.live2dModel.
        assertEquals("Fox", DeviceConfig.live2dModel)

        row(list, "Fox").removeButton.performClick()
        waitFor { row(list, "Fox").previewButton.visibility == View.VISIBLE }
        // Uninstalling deletes the model's whole directory, not only its model file.
        assertFalse(fox.parentFile!!.exists())
        waitFor { word().width == 0 }
        assertFalse(list.models.first { it.dir == "Fox" }.isInstalled)

        // Import: the toolbar's menu opens the file picker; the picked zip is installed.
        val zip = File(app.cacheDir, "model.zip")
        // Owl's zip is fetched from its catalogue URL with a blocking OkHttp call, so the picker
        // is given a real archive.
        zip.writeBytes(OkHttpClient().newCall(Request.Builder().url(list.models.first { it.dir == "Owl" }.url).build())
            .execute().body!!.bytes())
        shadowOf(s).clickMenuItem(R.id.action_import_model)
        val picker = shadowOf(s).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        // The Uri comes from the app's FileProvider authority, and its stream is registered on the
        // shadow resolver.
        val uri = FileProvider.getUriForFile(app, "cc.axyz.obrolio.fileprovider", zip)
        // The provider's file descriptors need java.io opened to Robolectric; its stream is given here.
        Shadow.extract<ShadowContentResolver>(app.contentResolver).registerInputStreamSupplier(uri) { zip.inputStream() }
        // RESULT_OK with the Uri as data is what the import reads; Owl must then be unpacked and
        // marked installed.
        shadowOf(s).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitFor { File(app.filesDir, "live2d/Owl/Owl.model3.json").exists() && list.models.first { it.dir == "Owl" }.isInstalled }
        // A provider that gives no size: the picker says it has no file info.
        val sizeless = Uri.parse("content://sizeless/model.zip")
        // The cursor answers only _display_name, at column 0; every other column, size included,
        // is -1, so the import finds no size.
        shadowOf(app.contentResolver).setCursor(sizeless, object : BaseCursor() {
            override fun getColumnIndex(name: String) = if (name == "_display_name") 0 else -1
            override fun moveToFirst() = true
            override fun getString(column: Int) = "model.zip"
            override fun close() {}
        })
        shadowOf(s).clickMenuItem(R.id.action_import_model)
        shadowOf(s).receiveResult(shadowOf(s).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(sizeless))
        // The failure is reported as a toast and checked by its text.
        assertEquals("获取文件信息失败", ShadowToast.getTextOfLatestToast())

        // Two installed, Fox checked: picking Owl by its radio moves the check. Leaving saves the pick,
        // shown in the settings.
        install(list, "Fox")
        // Fox, installed last, holds the radio check; clicking Owl's radio must clear Fox's.
        assertTrue(row(list, "Fox").selectedRadio.isChecked)
        row(list, "Owl").selectedRadio.performClick()
        waitFor { !row(list, "Fox").selectedRadio.isChecked }
        assertTrue(row(list, "Owl").selectedRadio.isChecked)
        // Going back stores the pick under live2d_model, and the list preference's summary shows
        // it.
        s.onBackPressed()
        waitFor { s.supportFragmentManager.fragments.any { it is SettingsFragment && it.isResumed } }
        assertEquals("Owl", PreferenceManager.getDefaultSharedPreferences(app).getString("live2d_model", ""))
        assertEquals("已选择: Owl", settingsFragment(s).findPreference<Preference>("app_live2d_list")!!.summary)
    }

    @Test
    fun selectedModelTakesThePlaceOfTheChatAndShowsTheEmotion() {
        // Switching Live2D on with no model leads to the list first.
        val s = settings()
        val list = openList(s, "app_live2d")
        install(list, "Fox")
        s.onBackPressed()
        waitFor { s.supportFragmentManager.fragments.any { it is SettingsFragment && it.isResumed } }
        // After Fox is installed and the list is left, the app_live2d checkbox reads checked.
        assertTrue(settingsFragment(s).findPreference<CheckBoxPreference>("app_live2d")!!.isChecked)

        val a = launch()
        waitFor { a.live2dView != null }
        val container = a.findViewById<FrameLayout>(R.id.container)
        // The avatar is the container's last child, so it is drawn above the others, and the chat
        // list is hidden.
        assertEquals(a.live2dView, container.getChildAt(container.childCount - 1))
        assertEquals(View.GONE, a.recyclerView.visibility)

        type(a, "hello")
        // The expression of model 0 must follow each exchange: happy after "hello", then thinking
        // after "why?".
        waitFor { EmojiRecorder.getInstance().getModel(0).currentExpression == "happy" }
        type(a, "why?")
        waitFor { EmojiRecorder.getInstance().getModel(0).currentExpression == "thinking" }
        assertEquals("Fox", EmojiRecorder.getInstance().currentModelName)
    }

    @Test
    @Config(shadows = [PacedAudioTrack::class])
    fun musicMessagePlaysTheTrackInTheForegroundWithTheLyricInStep() {
        val a = launch()
        type(a, "play Sea Song")
        waitFor { server.received.any { it.optString("text") == "play Sea Song" } }
        var started: Intent? = null
        // started is assigned inside the wait's condition; nextStartedService takes intents off
        // the queue, so each poll skips any that is not for MusicService.
        waitFor { started = shadowOf(app).nextStartedService; started?.component?.className == MusicService::class.java.name }
        assertEquals(listOf("Sea Song"), started!!.getStringArrayListExtra("TITLES"))
        // Playback may reach only 600 ms; the cap is set before the service starts, so its first
        // writes are already limited.
        PacedAudioTrack.heardMs = 600
        val service = Robolectric.buildService(MusicService::class.java, started).create().startCommand(0, 1).get()

        waitFor { service.player.isPlaying }
        // The title's space is encoded as + in the requested media path.
        assertTrue(server.mediaRequests.contains("/media/music/Sea+Song.wav"))
        // The service runs in the foreground under notification id 123 with the track's title.
        assertEquals(123, shadowOf(service).lastForegroundNotificationId)
        assertEquals("Sea Song", shadowOf(service.buildNotification()).contentTitle)
        // The lyric has lines at 0, 1000 and 2000 ms.
        assertEquals(listOf(0L, 1000L, 2000L), a.lyricManager.lines.map { it.time })
        // The speaker lets the song run to each point in turn; the line shown follows the player's position.
        for ((until, line) in listOf(600L to 1, 1600L to 2, 2600L to 3)) {
            PacedAudioTrack.heardMs = until
            waitFor { service.player.currentPosition >= until - 200 }
            waitFor { a.lrcTextView.text.toString() == "Sea Song, line $line" }
        }
        // heardMs is static, so the cap is lifted for every test that follows.
        PacedAudioTrack.heardMs = Long.MAX_VALUE
    }

    @Test
    fun cameraTestScreenAsksForTheOverlayThenStartsAndStopsTheFloatingCamera() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // With CAMERA granted, only the overlay request is offered, and Start stays disabled until
        // the overlay is allowed.
        val activity = Robolectric.buildActivity(CameraTestActivity::class.java).setup().get()
        waitFor { compose(activity, "Request Overlay Permission") != null }
        assertEquals(null, compose(activity, "Request Camera Permission"))
        assertTrue(compose(activity, "Start Floating Camera")!!.config.contains(SemanticsProperties.Disabled))

        // The overlay is granted in the system's settings screen.
        click(activity, "Request Overlay Permission")
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.action)
        ShadowSettings.setCanDrawOverlays(true)
        // The result is RESULT_CANCELED, yet the button must disappear: the screen goes by the
        // overlay permission itself, not by the result code.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        waitFor { compose(activity, "Request Overlay Permission") == null }

        click(activity, "Start Floating Camera")
        val start = shadowOf(activity).nextStartedService
        assertEquals(FloatingCameraService::class.java.name, start.component!!.className)
        // The window opens over other apps with the preview, and the back camera is opened for it.
        backCamera()
        // Robolectric only records the start, so the test builds the service and delivers the
        // intent with start id 1.
        val controller = Robolectric.buildService(FloatingCameraService::class.java, start).create().startCommand(0, 1)
        val service = controller.get()
        // The service adds its Compose container as a TYPE_APPLICATION_OVERLAY window.
        assertTrue(service.composeViewContainer.isAttachedToWindow)
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, service.layoutParams.type)
        waitFor { service.previewView.isAttachedToWindow }
        val provider = ProcessCameraProvider.getInstance(app)
        waitFor { provider.isDone }
        val camera = provider.get().getCameraInfo(CameraSelector.DEFAULT_BACK_CAMERA)
        // CameraX must open the back camera supplied by backCamera().
        waitFor { camera.cameraState.value?.type == CameraState.Type.OPEN }
        click(activity, "Stop Floating Camera")
        // Stop asks to stop FloatingCameraService; destroy() then runs the service's teardown by
        // hand.
        assertEquals(FloatingCameraService::class.java.name, shadowOf(activity).nextStoppedService.component!!.className)
        // Stopped, the service closes its window and the camera.
        controller.destroy()
        assertFalse(service.composeViewContainer.isAttachedToWindow)
        waitFor { camera.cameraState.value?.type == CameraState.Type.CLOSED }
    }

    // A back camera for CameraX (Robolectric's camera manager reports none), its outputs in the formats CameraX asks
    // for (blob, private, YUV) no larger than Robolectric's screen, which bounds the preview.
    private fun backCamera() {
        val formats = listOf(0x21, 0x22, 0x23)
        // Each format gets one 320 by 240 output, with matching durations.
        val outputs = formats.map { StreamConfiguration(it, 320, 240, false) }.toTypedArray()
        val durations = formats.map { StreamConfigurationDuration(it, 320, 240, 33_333_333L) }.toTypedArray()
        val map = StreamConfigurationMap(outputs, durations, durations, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, false)
        val c = ShadowCameraCharacteristics.newCameraCharacteristics()
        // Back-facing, LIMITED hardware level, backward compatible capability, sensor orientation
        // 90 and the map above, set through the shadow.
        Shadow.extract<ShadowCameraCharacteristics>(c).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
            set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map)
        }
        // Registered under camera id "0".
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", c)
    }

    private fun compose(activity: Activity, label: String): SemanticsNode? {
        // Searches the view tree depth-first for the first view that is a Compose ViewRootForTest;
        // returns null when there is none.
        fun root(v: View): ViewRootForTest? = v as? ViewRootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }
        // A node matches only if one of its Text values equals the label and it has a click
        // action, so plain text with the same words is skipped; otherwise its children are
        // searched depth-first.
        fun find(n: SemanticsNode): SemanticsNode? =
            if (n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true && n.config.getOrNull(SemanticsActions.OnClick) != null) n
            else n.children.firstNotNullOfOrNull { find(it) }
        return root(activity.window.decorView)?.semanticsOwner?.rootSemanticsNode?.let { find(it) }
    }

    private fun click(activity: Activity, label: String) {
        // Invokes the node's click action directly; the !! fail the test when the label or its
        // action is missing.
        compose(activity, label)!!.config[SemanticsActions.OnClick].action!!.invoke()
        // The condition is true at once, so the call serves to let the main looper run what the
        // click queued.
        waitFor { true }
    }

    @Test
    fun emphasisInAnAnswerShowsAsEmphasisInTheBubble() {
        val a = launch()
        // The start's activation notice is shown first: an answer is appended to the newest row, and a notice coming
        // between the question and the answer would take it (the notice's own text is shown, the answer is not).
        waitFor { a.adapter.messages.any { it?.ssb != null } }
        type(a, "say **loud**, *soft*, _low_ and **odd*")
        // Waits for the answer in the newest message, then for that row's bubble to show the same
        // text.
        waitFor { a.adapter.messages.last()!!.content.startsWith("You said: ") }
        val row = a.adapter.messages.lastIndex
        val bubble = { a.recyclerView.findViewHolderForAdapterPosition(row)?.itemView?.findViewById<TextView>(R.id.content_text) }
        waitFor { bubble()?.text?.startsWith("You said: ") == true }
        val text = bubble()!!.text as Spanned
        // The rule of three spares "**odd*" (neither run can both open and close): "*" and an emphasised "odd",
        // as CommonMark has it.
        assertEquals("You said: say loud, soft, low and *odd", text.toString())
        // Exactly one strong span, and it covers "loud".
        val strong = text.getSpans(0, text.length, StrongEmphasisSpan::class.java).single()
        assertEquals("loud", text.substring(text.getSpanStart(strong), text.getSpanEnd(strong)))
        // Single emphasis from both * and _, plus the "odd" spared by the rule of three.
        assertEquals(setOf("soft", "low", "odd"), text.getSpans(0, text.length, EmphasisSpan::class.java)
            .map { text.substring(text.getSpanStart(it), text.getSpanEnd(it)) }.toSet())
    }
}

/** The speaker of the music test: Robolectric's audio track takes a whole track at once, this one plays up to [heardMs]. */
@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    /**
     * The AudioTrack this shadow belongs to, read for its channel count and sample rate.
     */
    @RealObject lateinit var track: AudioTrack

    /**
     * The override applies only when the emulated SDK is 29 or higher.
     */
    @Implementation(minSdk = 29)
    override fun native_write_native_bytes(buffer: ByteBuffer, position: Int, size: Int, format: Int, blocking: Boolean): Int {
        // Where playback would stand after this write: head position plus the write's frames (size
        // over 2 bytes per sample times channels), in ms; at 44100 Hz stereo, head 0 and 8820
        // bytes, 8820 / 4 = 2205 frames and 2205 * 1000 / 44100 = 50 ms.
        val ms = (getPlaybackHeadPosition() + size / (2 * track.channelCount)) * 1000L / track.sampleRate
        // A write that would end past heardMs takes no bytes; otherwise Robolectric's own write
        // runs.
        return if (ms > heardMs) 0 else super.native_write_native_bytes(buffer, position, size, format, blocking)
    }

    companion object {
        /**
         * Volatile so a value set by the test is seen by whichever thread writes to the track.
         */
        @Volatile var heardMs = Long.MAX_VALUE
    }
}
