/*
 * The main screen: it binds the chat list, wave, emoji and input views to their listeners and
 * starts a set of coroutines in lifecycleScope that follow app and audio events. It also walks the
 * user through the agreement, licence verification and device registration before the agent is
 * initialised. Background code and other components reach the screen through the companion, which
 * holds a weak reference set in onCreate and cleared in onDestroy. Its helpers post their work to
 * the UI thread and do nothing while no activity is alive. The registration state sits in volatile
 * companion flags, shared by checkRegistered, verifyDevice and checkDeviceRegistration across
 * threads.
 */
package cc.obrolio

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.media.m
import android.text.SpannableStringBuilder
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.ListPopupWindow
import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cc.axyz.obrolio.activity.SettingsActivity
import cc.axyz.obrolio.audio.AudioCapturedEvent
import cc.axyz.obrolio.audio.AudioEvents
import cc.axyz.obrolio.audio.AudioOutputEvent
import cc.axyz.obrolio.audio.PauseEvent
import cc.axyz.obrolio.audio.PlayEvent
import cc.axyz.obrolio.iot.core.PluginRegistry
import cc.axyz.obrolio.security.AuthClient
import cc.axyz.obrolio.security.DeviceConfig
import cc.axyz.obrolio.tools.CameraCapture
import cc.axyz.obrolio.tools.SpanClickAction
import cc.axyz.obrolio.tools.mcp.AgentStore
import cc.axyz.obrolio.tools.TermuxApiLauncher
import cc.axyz.obrolio.utils.StatusManager
import cc.axyz.obrolio.view.EmojiView
import cc.axyz.obrolio.view.WaveformView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import live2d.GestureRecorder
import live2d.Live2DSurfaceRenderer

/**
 * The UI-thread helpers are reached under these names as well.
 */
typealias MainActivityUiHelper = MainActivity.Companion
typealias MainActions = MainActivity.Companion

/**
 * The lateinit views are bound only in onCreate after setContentView, so any method touching them
 * must not run before that point.
 */
class MainActivity : AppCompatActivity() {
    // Launchers are registered at construction, before the activity is started.
    val permissionHelper = PermissionHelper(this)
    // Picks a new avatar when one in the chat is tapped (ChatAdapter); registered before the start.
    val avatarPicker = cc.axyz.obrolio.tools.AvatarImagePicker(this)
    val termuxApiLauncher = TermuxApiLauncher(this)
    val cameraCapture = CameraCapture(this, MainActivityCallbacks(this))

    /**
     * refreshRecyclerView posts through this main-looper handler, so the scroll runs after the
     * current UI message, once the adapter's new rows are in.
     */
    val handler = Handler(Looper.getMainLooper())
    val messageQueue = StatusManager()
    val lyricManager = LyricManager()
    val iotManager = PluginRegistry

    lateinit var adapter: ChatAdapter
    lateinit var recyclerView: RecyclerView
    lateinit var emojiTextView: TextView
    lateinit var infoTextView: TextView
    lateinit var waveView: WaveformView
    lateinit var emojiView: EmojiView
    lateinit var lrcTextView: TextView
    lateinit var editText: EditText
    lateinit var recordButton: View
    var live2dView: GLSurfaceView? = null

    var inputText = ""
    var textInputMode = false
    var callActive = false
    var voiceJob: Job? = null
    /**
     * verifyJob and registerJob keep the running check, so that a new call can cancel the previous
     * one before launching its own.
     */
    var verifyJob: Job? = null
    var registerJob: Job? = null
    /**
     * Holds whichever blocking dialog is up, either the agreement or the verification failure.
     * verifyDevice dismisses it before replacing it, and onDestroy dismisses it so no dialog
     * outlives the activity.
     */
    var agreementDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set first so the companion helpers reach this instance; onDestroy clears it again, which
        // turns them into no-ops.
        activityRef = WeakReference(this)
        windowWidth = resources.displayMetrics.widthPixels
        windowHeight = resources.displayMetrics.heightPixels
        setContentView(R.layout.activity_main)
        // requireViewById throws when the id is not in the inflated layout, so these lookups must
        // follow setContentView.
        recyclerView = ActivityCompat.requireViewById(this, R.id.recycler_view)
        emojiTextView = ActivityCompat.requireViewById(this, R.id.emoji_text)
        infoTextView = ActivityCompat.requireViewById(this, R.id.info_text)
        waveView = ActivityCompat.requireViewById(this, R.id.wave_view)
        emojiView = ActivityCompat.requireViewById(this, R.id.emoji_view)
        lrcTextView = ActivityCompat.requireViewById(this, R.id.lrc_text)
        editText = ActivityCompat.requireViewById(this, R.id.edit_text)
        recordButton = ActivityCompat.requireViewById(this, R.id.btn_record)

        adapter = ChatAdapter(ArrayList())
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        emojiTextView.alpha = 0f
        // The flag is read only here, so a change of DeviceConfig.emojiEnabled shows up only on
        // the next onCreate.
        emojiView.visibility = if (DeviceConfig.emojiEnabled) View.VISIBLE else View.GONE

        // A touch listener rather than a click listener, so both the press and the release reach
        // it.
        recordButton.setOnTouchListener(RecordTouchListener(this))
        // The second argument selects which action the shared listener runs for each view.
        ActivityCompat.requireViewById<View>(this, R.id.btn_mic).setOnClickListener(MainClickListener(this, 0))
        waveView.setOnClickListener(MainClickListener(this, 1))
        emojiView.setOnClickListener(MainClickListener(this, 2))
        ActivityCompat.requireViewById<View>(this, R.id.btn_keyboard).setOnClickListener(MainClickListener(this, 3))
        ActivityCompat.requireViewById<View>(this, R.id.btn_camera).setOnClickListener {
            // Only asks for CAMERA here; cameraCapture's launcher callback receives the answer.
            cameraCapture.permissionLauncher.launch(Manifest.permission.CAMERA)
        }
        ActivityCompat.requireViewById<View>(this, R.id.btn_clear).setOnClickListener {
            // Only the positive button acts, through DialogClickListener mode 1; the negative
            // button with a null listener just closes the dialog.
            MaterialAlertDialogBuilder(this)
                .setTitle("清空聊天")
                .setMessage("确定要清空聊天记录吗？")
                .setPositiveButton("清空", DialogClickListener(this, 1))
                .setNegativeButton("取消", null)
                .show()
        }
        editText.setOnEditorActionListener(InputEditorActionListener(this))
        // The settings screen hosts every preference page.
        ActivityCompat.requireViewById<View>(this, R.id.btn_settings).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        ActivityCompat.requireViewById<View>(this, R.id.btn_help).setOnClickListener { lifecycleScope.launch(block = OpenHelpUrlLambda(this)) }
        // The agent list: the default entry and the local agents; a pick switches the agent.
        ActivityCompat.requireViewById<View>(this, R.id.btn_agent).setOnClickListener { anchor ->
            ListPopupWindow(this).apply {
                anchorView = anchor
                // The default entry always comes first, so position p > 0 is agent p - 1 in
                // AgentStore order; for example, position 2 is the second agent. The list is read
                // on every tap, so newly added agents appear without a restart.
                setAdapter(ArrayAdapter(this@MainActivity, android.R.layout.simple_list_item_1, listOf("💬 默认") + AgentStore.listAgents().map { it.name }))
                // Dismisses the popup after handing the pick on, so it closes whatever the
                // listener does.
                setOnItemClickListener { parent, view, position, id -> AgentItemClickListener(this@MainActivity).onItemClick(parent, view, position, id); dismiss() }
            }.show()
        }

        // These coroutines run in lifecycleScope, so they are cancelled when the activity is
        // destroyed.
        lifecycleScope.launch(block = CollectEventsLambda(this))
        lifecycleScope.launch { EmojiAnimationLoop(this@MainActivity).run(this) }
        lifecycleScope.launch { StartupAnnouncementJob(this@MainActivity).run() }
        lifecycleScope.launch(block = IoDispatchLambda())
        lifecycleScope.launch { AudioInitCoroutine(this@MainActivity) }
        // The wave shows the microphone's level while listening and the answer's while it plays.
        lifecycleScope.launch(Dispatchers.Default) {
            AudioEvents.sharedEvents.collect {
                // A captured chunk is drawn only while no answer is playing, so the microphone and
                // the playback never both feed the wave. A missing session, recorder or state
                // makes isPlaying null, and null counts as not playing. Updates are posted to the
                // view because this collector runs on Dispatchers.Default.
                when (it) {
                    is AudioCapturedEvent -> if (VoiceController.instanceLazy.value.session?.recorder?.sessionState?.isPlaying != true) waveView.post { waveView.setPcm(it.chunk.data) }
                    is AudioOutputEvent -> waveView.post { waveView.setPcm(it.chunk.data) }
                    is PlayEvent -> runOnUiThread(WaveVisibilityTask(true, this@MainActivity, 1))
                    is PauseEvent -> runOnUiThread(WaveVisibilityTask(false, this@MainActivity, 1))
                    else -> {}
                }
            }
        }

        // The agreement is asked once; accepting it goes on to the registration check.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("agreement_show", true)) {
            // setCancelable(false) means only a button closes it. "agreement_show" defaults to
            // true, so a fresh install always sees the dialog.
            agreementDialog = MaterialAlertDialogBuilder(this)
                .setTitle("用户协议")
                .setMessage("使用前请阅读并同意用户协议与隐私政策")
                .setCancelable(false)
                .setPositiveButton("同意", DialogClickListener(this, 0))
                .setNegativeButton("拒绝", ExitDialogListener(0))
                .show()
        } else if (!checkRegistered()) {
            // Reached only when checkRegistered returns false, that is, once the licence or the
            // device is confirmed; otherwise checkRegistered has already started verification.
            initAgent()
        }
        // A trace that CrashHandler saved before the relaunch is offered for a report.
        if (com.google.common.util.concurrent.AppState.getLastException(this).isNotEmpty()) com.google.common.util.concurrent.w_2.offerCrashFeedback(this, lifecycleScope)
    }

    override fun onResume() {
        super.onResume()
        // The picture chosen in the settings (app_background_picture) is shown behind the chat.
        if (DeviceConfig.backgroundPicture.isNotEmpty()) android.graphics.drawable.Drawable.createFromPath(DeviceConfig.backgroundPicture)?.let { MainActivityCallbacks(this).onSuccess(it) }
        // Launched again on every resume, as is the background reload above; createFromPath
        // returning null for an unreadable file leaves the old background in place.
        lifecycleScope.launch(block = Live2dModelLambda(this))
    }

    override fun onPause() {
        super.onPause()
        // Pauses the GL view's render thread together with the activity; live2dView stays null
        // until initLive2D has run.
        live2dView?.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissed before the window goes away, then the weak reference is cleared so late
        // companion calls find no activity.
        agreementDialog?.dismiss()
        activityRef.clear()
    }

    /**
     * Asks the OTA server for the device's activation. A code in its answer is shown in the chat, to
     * be entered on the server's console; tapping the code copies it.
     */
    fun initAgent() {
        lifecycleScope.launch {
            // The activation request runs on Dispatchers.IO, and the result comes back to the main
            // thread for the adapter. Any other result, or a success with an empty code, adds
            // nothing to the chat.
            val result = withContext(Dispatchers.IO) { InitAgentLambda(this@MainActivity)() }
            if (result is SuccessResult && result.code.isNotEmpty()) {
                val text = m(this@MainActivity)
                text.b("请在控制台添加设备，验证码：", null, null)
                text.b(result.code, SpanClickAction.COPY, null)
                // The row is added with false, as for the reply rows in showRemoteMessage, and it
                // carries the spannable built above.
                adapter.addMessage(ChatMessage(0, "", false, text.a as SpannableStringBuilder))
                refreshRecyclerView()
            }
        }
    }

    fun refreshRecyclerView() {
        handler.post(ScrollToBottomTask(recyclerView, this, 2))
    }

    /**
     * Starts recognition when true. Either way the listening wave follows the state.
     */
    fun setListening(listening: Boolean) {
        if (listening) {
            VoiceController.instanceLazy.value.wakeByButton(true)
        }
        // runOnUiThread runs the task at once when called on the UI thread and posts it otherwise.
        // A false value only hides the wave; it does not stop the controller.
        runOnUiThread(WaveVisibilityTask(listening, this, 0))
    }

    fun setVoiceMode(enabled: Boolean) {
        // The call flag is set before listening starts, so the listeners see the new mode.
        callActive = enabled
        setListening(enabled)
    }

    /**
     * Swaps the push-to-talk button for the edit box, and tells the controller.
     */
    @JvmName("switchTextInputMode")
    fun setTextInputMode(enabled: Boolean) {
        editText.visibility = if (enabled) View.VISIBLE else View.GONE
        recordButton.visibility = if (enabled) View.GONE else View.VISIBLE
        VoiceController.instanceLazy.value.setTextModel(enabled)
    }

    fun updateVoiceStatus() {
        // With wake-up off, the status line is replaced by empty text, which clears it.
        runOnUiThread(AppendTextTask(this, if (DeviceConfig.wakeupOpen.get()) "请说唤醒词唤醒..." else "", 2))
    }

    /**
     * Returns true when the action was blocked: neither the licence nor the device registration
     * has been confirmed yet, so verification is started instead.
     */
    fun checkRegistered(): Boolean {
        // Either flag is enough: for example, licenseVerified false with deviceRegistered true
        // returns false, and nothing is blocked.
        if (licenseVerified || deviceRegistered) return false
        verifyDevice(true)
        return true
    }

    fun verifyDevice(ui: Boolean) {
        // Cancelling first keeps at most one verification running, so an older result can't
        // overwrite the flags after a newer one.
        verifyJob?.cancel()
        verifyJob = lifecycleScope.launch {
            val result = SignatureCheck(this@MainActivity).verify()
            licenseVerified = result.isSuccess
            // Only a passed check ends the registration polling (RegisterCheckDialog), which a refusal offers.
            verificationDone = result.isSuccess
            // Without ui, a failure only resets the flags and shows nothing. With ui, the retry,
            // register and cancel buttons map to DialogClickListener modes 3, 5 and 4.
            if (!result.isSuccess && ui) {
                agreementDialog?.dismiss()
                agreementDialog = MaterialAlertDialogBuilder(this@MainActivity)
                    .setTitle("验证失败")
                    .setMessage(result.errorMessage ?: "")
                    .setCancelable(false)
                    .setPositiveButton("重试", DialogClickListener(this@MainActivity, 3))
                    .setNeutralButton("注册", DialogClickListener(this@MainActivity, 5))
                    .setNegativeButton("取消", DialogClickListener(this@MainActivity, 4))
                    .show()
            }
        }
    }

    fun startRegistration(ui: Boolean) {
        // The same cancel-then-launch pattern as verifyDevice, so only one registration check runs
        // at a time.
        registerJob?.cancel()
        registerJob = lifecycleScope.launch { RegisterCheckDialog(this@MainActivity, ui).run(this) }
    }

    fun retryRegistrationCheck() {
        startRegistration(true)
    }

    /**
     * (registered, error). Without an activation code the device counts as not registered.
     */
    suspend fun checkDeviceRegistration(): Pair<Boolean, String?> {
        // This early return skips the also below, so deviceRegistered keeps its previous value and
        // no network call is made.
        if (DeviceConfig.activateCode.isEmpty()) return Pair(false, null)
        return withContext(Dispatchers.IO) {
            // Runs on Dispatchers.IO with an empty callback; only the first element of the pair
            // reaches the deviceRegistered flag.
            AuthClient.registerDeviceSafely(DeviceConfig.activateCode) { }
        }.also { deviceRegistered = it.first }
    }

    /**
     * Puts the Live2D view into the container in place of the chat list.
     */
    fun initLive2D() {
        val view = GLSurfaceView(this)
        // Asks for OpenGL ES 2, then for an RGBA 8-8-8-8 config with a 16-bit depth buffer and no
        // stencil.
        view.setEGLContextClientVersion(2)
        view.setEGLConfigChooser(8, 8, 8, 8, 16, 0)
        view.holder.setFormat(-3)
        view.setRenderer(Live2DSurfaceRenderer())
        // Continuous mode redraws every frame rather than waiting for requestRender.
        view.renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
        view.setOnTouchListener(TouchForwarder(0))
        ActivityCompat.requireViewById<FrameLayout>(this, R.id.container).addView(view)
        live2dView = view
        GestureRecorder.getInstance().start(this)
        // The chat list is hidden rather than removed, so the adapter and its rows stay intact
        // underneath.
        recyclerView.visibility = View.GONE
    }

    companion object {
        @JvmField
        var activityRef = WeakReference<MainActivity>(null)
        val lock = Any()
        val pendingFlag = AtomicBoolean(false)
        val wsConnected = AtomicBoolean(false)
        val startedFlag = AtomicBoolean(false)
        @Volatile
        var verificationDone = false
        @Volatile
        var licenseVerified = false
        @Volatile
        var deviceRegistered = false
        var waveSuppressed = false
        var windowWidth = 0
        var windowHeight = 0

        fun appendMessage(text: String) {
            // Every companion helper follows this pattern: it does nothing when no activity is
            // alive, and otherwise hops to its UI thread.
            activityRef.get()?.let { it.runOnUiThread(AppendTextTask(it, text)) }
        }

        fun showStatus(text: String?, progress: Boolean) {
            activityRef.get()?.let { it.runOnUiThread(ProcessStreamReader(it, text, progress)) }
        }

        /**
         * Adds the user's text, plus an empty reply row that the answer is appended to.
         */
        fun showRemoteMessage(text: String) {
            activityRef.get()?.let {
                it.runOnUiThread {
                    it.adapter.addMessage(ChatMessage(0, text, true, null))
                    it.adapter.addMessage(ChatMessage(0, "", false, null))
                    // The user row goes in first and the empty reply row last, so the answer lands
                    // in the final row.
                    it.refreshRecyclerView()
                }
            }
        }

        fun setListening(listening: Boolean) {
            // Unlike the instance method, this only toggles the wave and never wakes recognition.
            activityRef.get()?.let { it.runOnUiThread(WaveVisibilityTask(listening, it, 0)) }
        }

        fun setVolumeLevel(level: Float) {
            activityRef.get()?.let { it.runOnUiThread(BrightnessTask(it, level)) }
        }

        /**
         * Recognition now runs in the app, so the floating window is hidden.
         */
        fun notifyServiceStopped() {
            // Does nothing when the service is not running, since its reference is weak.
            RecorderService.serviceRef.get()?.let { hideFloatingWindow(it, true) }
        }
    }
}
