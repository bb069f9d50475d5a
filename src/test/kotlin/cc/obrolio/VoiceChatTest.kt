/*
 * Runs MainActivity against a ChatServer and checks the conversation features end to end:
 * push-to-talk and mic turns, typed text, activation, full duplex, photo upload, interrupt,
 * clearing, avatar and emotion. Before each test the socket, OTA and upload addresses point at the
 * server, the microphone is granted, and ShadowAudioRecord reads from a generated source whose
 * length of voice is set through voiceFrames, while every track write is counted in played.
 * launch() waits until the process-wide session is idle and the activation code is shown. Tests
 * then wait on the server's received messages through sent() and on the looper through waitFor,
 * and after each test the server is closed and the link waited down.
 */
package cc.obrolio

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.content.ComponentName
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import androidx.preference.PreferenceManager
import androidx.preference.Preference
import cc.axyz.obrolio.activity.SettingsActivity
import cc.axyz.obrolio.audio.impl.AudioSessionManager
import cc.axyz.obrolio.audio.impl.ScopeHolder
import cc.axyz.obrolio.fragment.SettingsFragment
import cc.axyz.obrolio.security.DeviceConfig
import cc.axyz.obrolio.view.DrawAction
import cc.axyz.obrolio.view.DrawType
import cc.axyz.obrolio.view.EmojiView
import androidx.appcompat.app.AlertDialog
import chatserver.ChatServer
import chatserver.uploadUrl
import chatserver.uploads
import com.google.common.util.concurrent.w_2
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.PI
import kotlin.math.sin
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
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import unnamed.RecorderControl

/**
 * The main screen's conversation against the stand-in chat server: the app is pointed at it through
 * `server_address`, started past its gates the way a registered device with an accepted agreement
 * is, and driven through its own views.
 */
@RunWith(RobolectricTestRunner::class)
class VoiceChatTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server and its own log
     * of received messages.
     */
    private val server = ChatServer()
    /**
     * The total bytes written to any AudioTrack; any value above zero means the answer has started
     * playing.
     */
    private val played = AtomicInteger()
    // The microphone, in real time: quiet, or a 300 Hz voice for as many frames as are asked for.
    private val voiceFrames = AtomicInteger()

    @Before
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The same starting state the settings tests build by hand: three addresses, the agreement
        // accepted, the device registered.
        startSettings("server_address" to server.wsUrl, "ota_server_address" to server.otaUrl,
            "upload_server_address" to server.uploadUrl)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Each read sleeps 60 ms, pacing the microphone near real time, and fills the whole
        // request as 16-bit little-endian samples.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(60)
                // Counts down one per read, so set(20) gives twenty voiced reads; after that the
                // counter goes negative and every read is silent.
                val voice = voiceFrames.getAndDecrement() > 0
                for (i in 0 until size / 2) {
                    // A 300 Hz sine of amplitude 9000 at 16 kHz, restarting its phase on each
                    // read: for i = 8 the angle is 0.942 rad and v is about 7281.
                    val v = if (voice) (9000 * sin(2 * PI * 300 * i / 16000)).toInt() else 0
                    // Low byte first, then high: v = 7281 (0x1C71) is stored as 0x71, then 0x1C.
                    data[offset + 2 * i] = v.toByte(); data[offset + 2 * i + 1] = (v shr 8).toByte()
                }
                return size
            }
        })
        // Counts bytes, not frames; tests only compare the count with zero.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> played.addAndGet(data.size) }
    }

    @After
    fun stop() {
        // Runs even when a test failed, so the server's socket is always released.
        server.close()
        // The next test starts once the app has seen the link go down.
        waitFor { AudioSessionManager.instance?.client?.connected != true }
    }

    /**
     * Unlike the settings tests' waitFor, this one runs the looper once more after cond holds, so
     * UI work posted by the event that made cond true is done before the asserts.
     */
    private fun waitFor(seconds: Int = 15, cond: () -> Boolean) = waitOnMain(seconds, settle = true, cond = cond)

    /**
     * Returns a main screen only once the shared session is idle and the activation code has
     * arrived, so no test sees an earlier test's answer or the start's activation.
     */
    private fun launch(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The voice session is shared by the whole process: wait until an earlier answer has played out.
        waitFor { w_2.voiceController().session?.run { initialized && !recorder.sessionState.isPlaying && recorder.sessionState.audioQueue.isEmpty() } == true }
        // The start's activation request has been answered and its code shown.
        waitFor { activity.adapter.messages.any { it?.ssb != null } }
        // Both waits use the 15 s default, so a session that never settles fails here rather than
        // inside the test.
        return activity
    }

    /**
     * Waits for the message and then returns the first one the server received with this type and,
     * if given, this state; earlier matches win over later ones.
     */
    private fun sent(type: String, state: String? = null): JSONObject {
        waitFor { server.received.any { it.optString("type") == type && (state == null || it.optString("state") == state) } }
        return server.received.first { it.optString("type") == type && (state == null || it.optString("state") == state) }
    }

    /**
     * Message contents in list order, with null rows or null content read as empty strings so that
     * startsWith and contains can be used.
     */
    private fun texts(a: MainActivity) = a.adapter.messages.map { it?.content ?: "" }

    /**
     * A single-pointer event at (1, 1) timed now; down and up are separate calls, so the button
     * can be held in between.
     */
    private fun touch(v: View, action: Int) =
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 1f, 1f, 0))

    /**
     * Holds the record button, feeds voice, and checks the hello's sample rate, the transcript,
     * the emoji, playback and the microphone resuming after the answer.
     */
    @Test
    fun pushToTalkSendsOpusAndShowsAndPlaysTheAnswer() {
        val a = launch()
        touch(a.recordButton, MotionEvent.ACTION_DOWN)
        waitFor { a.waveView.visibility == View.VISIBLE }
        val hello = sent("hello")
        // 16000 matches the rate the generated source is written at.
        assertEquals(16000, hello.getJSONObject("audio_params").getInt("sample_rate"))
        sent("listen", "start")
        voiceFrames.set(20)
        var level = 0f
        // level keeps the highest wave reading seen while polling, because the wave can fall back
        // before the transcript arrives.
        waitFor { level = maxOf(level, a.waveView.getCurMaxPercent); texts(a).any { it.startsWith("You said: heard") } }
        assertTrue(level > 0f)
        touch(a.recordButton, MotionEvent.ACTION_UP)
        assertTrue(server.voicedFrames > 0)
        assertTrue(texts(a).any { it.startsWith("heard ") && it.contains("ms of speech") })
        assertEquals("😊", a.emojiTextView.text.toString())
        // The answer plays; at its tts start the next listen turn was opened (nothing played yet),
        // and the microphone, held back while the answer plays, goes to the server again after it.
        waitFor { played.get() > 0 && server.received.count { it.optString("state") == "start" } >= 2 }
        // Meanwhile the wave shows the answer, not the silent microphone.
        val wave = ArrayList<Float>()
        // Each round drains the looper and samples the wave only while the answer plays, starting
        // from the first reading above zero; it ends once playback has stopped after more than
        // three samples, all of which must be above zero.
        waitFor {
            shadowOf(Looper.getMainLooper()).idle()
            val playing = w_2.voiceController().session!!.recorder.sessionState.isPlaying
            if (playing && (wave.isNotEmpty() || a.waveView.getCurMaxPercent > 0f)) wave.add(a.waveView.getCurMaxPercent)
            !playing && wave.size > 3
        }
        assertTrue(wave.toString(), wave.all { it > 0f })
        waitFor { w_2.voiceController().session!!.recorder.sessionState.run { !isPlaying && audioQueue.isEmpty() } }
        // Microphone frames counted once playback is over; a larger count later shows the
        // microphone goes to the server again.
        val frames = server.audioFrames
        waitFor { server.audioFrames > frames }
    }

    /**
     * The start's OTA request carries the MAC, and the code the server issued is shown, copied on
     * tap and stored.
     */
    @Test
    fun activationOnTheOtaServerAtStartShowsAndStoresTheCode() {
        val a = launch()
        // single(): the start made exactly one OTA request.
        assertEquals(DeviceConfig.deviceMac, server.otaBodies.single().getString("mac_address"))
        val code = server.codes.single()
        val shown = a.adapter.messages.first { it?.ssb != null }!!.ssb!!
        assertTrue(shown.toString().endsWith(code))
        // Tapping the code copies it.
        shown.getSpans(0, shown.length, ClickableSpan::class.java).single().onClick(a.recyclerView)
        assertEquals(code, a.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        // The activation answer is stored as JSON under activation_info, with the code at
        // activation.code.
        val info = PreferenceManager.getDefaultSharedPreferences(a).getString("activation_info", "")!!
        assertEquals(code, JSONObject(info).getJSONObject("activation").getString("code"))
    }

    /**
     * A tap on the mic button opens a listen turn and shows the wave without the record button
     * being held.
     */
    @Test
    fun micButtonOpensAListenTurn() {
        val a = launch()
        a.findViewById<View>(R.id.btn_mic).performClick()
        sent("listen", "start")
        waitFor { a.waveView.visibility == View.VISIBLE }
    }

    /**
     * Sends typed text as a detect turn and checks the transcript, the thinking emoji and the
     * floating window's text.
     */
    @Test
    fun typedTextIsSentAsDetectAndAnswered() {
        val a = launch()
        // The service is only created, so its floating window exists but stays hidden until the
        // show intent is delivered below.
        val service = Robolectric.buildService(RecorderService::class.java).create().get()
        // The floating window (background avatar on, overlays allowed), asked for as an emotion does
        // with no chat screen open.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("app_background_live2d", true).commit()
        DeviceConfig.loadSettings(a)
        ShadowSettings.setCanDrawOverlays(true)
        RecorderControl.launchServiceTask(1, null)
        // peekNextStartedService leaves the intent in the queue, so it can be delivered later by
        // nextStartedService.
        waitFor { shadowOf(a.application).peekNextStartedService()?.action == "ACTION_SHOW_FLOATING_WINDOW" }
        a.findViewById<View>(R.id.btn_keyboard).performClick()
        assertEquals(View.VISIBLE, a.editText.visibility)
        a.editText.setText("what time is it?")
        a.editText.onEditorAction(EditorInfo.IME_ACTION_SEND)
        // The window is shown as the answer comes in: the answer's text is on its way to the window,
        // which gets it after the show and before its first layout.
        waitOnMain(15) { server.received.any { it.optString("state") == "detect" } }
        // Polled with plain sleeps, not the looper, so the show request stays unhandled until the
        // answer's text is queued for the window; this is the order the test needs.
        val end = System.currentTimeMillis() + 15000
        while (service.floatingWindow.statusQueue.messages.value == null) {
            assertTrue(System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
        // Start id 1 shows the window with text already waiting in its queue.
        service.onStartCommand(shadowOf(a.application).nextStartedService, 0, 1)
        // The detect message carries the typed text unchanged.
        val detect = sent("listen", "detect")
        assertEquals("what time is it?", detect.getString("text"))
        waitFor { texts(a).any { it == "You said: what time is it?" } }
        // The "thinking" emotion shows its emoji.
        assertEquals("🤔", a.emojiTextView.text.toString())
        // The typed text also appears on its own as a row.
        assertTrue(texts(a).contains("what time is it?"))
        // The floating window shows the answer's text too.
        waitFor { service.floatingWindow.textView?.text.toString() == "You said: what time is it?" }
    }

    /**
     * Full duplex and continuous dialog changed in a second settings screen while a session runs;
     * the running session must follow both.
     */
    @Test
    fun fullDuplexAndContinuousDialogSwitchedInTheSettingsReachTheRunningSession() {
        val a = launch()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val f = settings.supportFragmentManager.fragments.filterIsInstance<SettingsFragment>().single()
        // Unlike the click in the settings tests, this one does not drain the looper afterwards.
        fun click(key: String) = f.findPreference<Preference>(key)!!.performClick()
        click("dialog_full_duplex") // on
        click("dialog_continue") // off: the voice activity detector stays off
        touch(a.recordButton, MotionEvent.ACTION_DOWN)
        sent("listen", "start")
        voiceFrames.set(20)
        waitFor { texts(a).any { it.startsWith("You said: heard") } }
        touch(a.recordButton, MotionEvent.ACTION_UP)
        // The user talks over the answer: the microphone goes on to the server while it plays.
        waitFor { played.get() > 0 }
        // The frame count is taken once the answer plays; frames voiced after it were spoken over
        // the answer.
        val voiced = server.voicedFrames
        voiceFrames.set(10)
        // In full duplex the voice reaches the server while the answer still plays, and the speech
        // detector's scope stays inactive.
        waitFor { server.voicedFrames > voiced && w_2.voiceController().session!!.recorder.sessionState.isPlaying }
        assertFalse(ScopeHolder.instance!!.active)
        click("dialog_full_duplex") // off again
        click("dialog_continue") // on: speech is detected
        // The detector is checked only after playback ends, with fresh voice frames.
        waitFor { !w_2.voiceController().session!!.recorder.sessionState.isPlaying }
        voiceFrames.set(10)
        waitFor { ScopeHolder.instance!!.active }
    }

    /**
     * Takes a photo through a registered camera app, uploads it, and checks it goes out with the
     * next typed turn.
     */
    @Test
    fun photoFromTheCameraIsUploadedAndGoesWithTheNextTurnAsInputImage() {
        val a = launch()
        shadowOf(a.application).grantPermissions(Manifest.permission.CAMERA)
        // A camera app that takes ACTION_IMAGE_CAPTURE.
        val camera = ComponentName("camera", "camera.Capture")
        // An implicit start needs an activity that matches ACTION_IMAGE_CAPTURE in the default
        // category, so one is registered on the package manager's shadow.
        shadowOf(a.packageManager).addActivityIfNotPresent(camera)
        shadowOf(a.packageManager).addIntentFilterForActivity(camera,
            IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        a.findViewById<View>(R.id.btn_camera).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val capture = shadowOf(a).nextStartedActivityForResult
        // The app supplies its own output Uri; a 1600 x 1200 JPEG is written there before
        // RESULT_OK returns with an empty intent.
        val output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        a.contentResolver.openOutputStream(output)!!.use {
            Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        shadowOf(a).receiveResult(capture.intent, Activity.RESULT_OK, Intent())
        waitFor { server.uploads.isNotEmpty() && texts(a).any { it.contains("![image](") } }
        // The URL is the upload address plus the name the server stored the file under, and the
        // chat shows it as a Markdown image.
        val url = server.uploadUrl + server.uploads.single().name
        assertTrue(texts(a).any { it.startsWith("![image]($url)") })
        a.findViewById<View>(R.id.btn_keyboard).performClick()
        a.editText.setText("what is in this photo?")
        a.editText.onEditorAction(EditorInfo.IME_ACTION_SEND)
        // With a picture pending, detect carries a content array: the text first, then the
        // image_url.
        val content = sent("listen", "detect").getJSONArray("content")
        assertEquals("what is in this photo?", content.getJSONObject(0).getString("text"))
        assertEquals(url, content.getJSONObject(1).getString("image_url"))
    }

    /**
     * A long text makes the answer long enough to still be playing when it is interrupted.
     */
    @Test
    fun interruptSendsAbortAndStopsTheAnswer() {
        val a = launch()
        a.findViewById<View>(R.id.btn_keyboard).performClick()
        a.editText.setText("tell me a long story about the sea and the ships")
        a.editText.onEditorAction(EditorInfo.IME_ACTION_SEND)
        waitFor { played.get() > 0 }
        // A click on the wave view while the answer plays interrupts it.
        a.waveView.performClick()
        sent("abort")
        waitFor { w_2.voiceController().session!!.recorder.sessionState.isPlaying.not() }
        // The server stops sending speech after the abort, so fewer than 40 frames go out.
        assertTrue(server.ttsFramesSent < 40)
    }

    /**
     * Clearing empties the list after confirmation, and the next message tells the server to clear
     * as well.
     */
    @Test
    fun clearChatEmptiesTheListAndTellsTheServer() {
        val a = launch()
        a.findViewById<View>(R.id.btn_keyboard).performClick()
        a.editText.setText("first")
        a.editText.onEditorAction(EditorInfo.IME_ACTION_SEND)
        waitFor { texts(a).any { it == "You said: first" } }
        a.findViewById<View>(R.id.btn_clear).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The wait also covers the "You said: first" row.
        waitFor { texts(a).none { it.contains("first") } }
        a.editText.setText("second")
        a.editText.onEditorAction(EditorInfo.IME_ACTION_SEND)
        waitFor { server.received.any { it.optString("text") == "second" } }
        // Only the first message after the clear is checked for client_agent_clear.
        assertTrue(server.received.first { it.optString("text") == "second" }.optBoolean("client_agent_clear"))
    }

    /**
     * Taps the assistant's avatar, picks and crops a picture, and checks it is stored at 128 x 128
     * and shown in the rows.
     */
    @Test
    fun tappedAvatarIsPickedCroppedAndShownInTheRows() {
        val a = launch()
        // The activation code's row is the assistant's.
        val row = a.adapter.messages.indexOfFirst { it?.ssb != null }
        // Looked up again on every call, because the holder at row can be null or rebound between
        // frames.
        fun avatar() = a.recyclerView.findViewHolderForAdapterPosition(row)?.itemView?.findViewById<ImageView>(R.id.avatar)
        avatar()!!.performClick()
        pickAndCrop(a, Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888))
        val stored = PreferenceManager.getDefaultSharedPreferences(a).getString("avatar_robot", "")!!
        assertEquals(File(a.filesDir, "avatar/robot.jpg").path, stored)
        val picture = BitmapFactory.decodeFile(stored)
        // The crop gives 128 by 128 whatever the 300 x 200 input.
        assertEquals(listOf(128, 128), listOf(picture.width, picture.height))
        // The rows are bound again at the next frame.
        waitOnMain(15, stepMs = 20) { (avatar()?.drawable as? BitmapDrawable)?.bitmap?.width == 128 }
    }

    /**
     * Checks the eyes turn through the drawing commands the EmojiView queues.
     */
    @Test
    fun emotionOfTheAnswerMovesTheEyes() {
        val a = launch()
        // Robolectric gives the view no surface, so every frame the eyes are drawn in stays queued on it.
        @Suppress("UNCHECKED_CAST")
        val drawn = EmojiView::class.java.getDeclaredField("commands").apply { isAccessible = true }
            .get(a.emojiView) as Collection<DrawAction>
        // A turned eye is a fillRoundRect command whose third parameter is above 40.
        fun eyeTurned() = drawn.any { it.type == DrawType.fillRoundRect && it.params!![2] > 40 }
        // None is queued before the answer.
        assertFalse(eyeTurned())
        a.findViewById<View>(R.id.btn_keyboard).performClick()
        a.editText.setText("are you there?")
        a.editText.onEditorAction(EditorInfo.IME_ACTION_SEND)
        // "thinking" turns the eyes aside, the left one growing as they turn.
        waitFor { a.emojiTextView.text.toString() == "🤔" }
        waitFor { eyeTurned() }
    }
}
