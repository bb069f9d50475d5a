/*
 * Drives the settings screen under Robolectric and checks what each switch does beyond the
 * preference store: DeviceConfig fields, started services, wake locks, notifications, dialogs,
 * pinned shortcuts, the clipboard and the main screen. Each test opens SettingsActivity through
 * settings(), which returns the activity and its one SettingsFragment. It then clicks preferences
 * by key with click(), which drains the main looper so that dialogs and posted work appear, and
 * reads those dialogs back through ShadowDialog. The test that needs a live voice session starts a
 * ChatServer, points the preferences at it, and closes it in finally before waiting until the link
 * is down.
 */
package cc.obrolio

import android.Manifest
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.ContextMenu
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceGroupAdapter
import androidx.preference.PreferenceManager
import cc.axyz.obrolio.activity.SettingsActivity
import cc.axyz.obrolio.audio.impl.AudioSessionManager
import cc.axyz.obrolio.fragment.SettingsFragment
import cc.axyz.obrolio.security.DeviceConfig
import cc.axyz.obrolio.service.MyAccessibilityService
import chatserver.ChatServer
import com.google.common.util.concurrent.w_2
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSettings
import unnamed.RecorderControl

/**
 * What the settings screen's switches do, each driven through the screen (SettingsTest opens it
 * from the main screen).
 */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    /**
     * A getter, so it is read afresh on each use and follows the application Robolectric sets up
     * for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The default preferences, the store the settings screen writes; tests read it straight after
     * a click to see what was persisted.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    /**
     * Runs only the tasks already due on the main looper and does not move its clock; delayed work
     * needs idleFor, as the vibration step shows.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * setup() takes the activity through create, start, resume and visible; single() fails the
     * test if the fragment manager holds no SettingsFragment or more than one.
     */
    private fun settings(): Pair<SettingsActivity, SettingsFragment> {
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        return a to a.supportFragmentManager.fragments.filterIsInstance<SettingsFragment>().single()
    }

    /**
     * performClick runs the preference's own click and change handling as a tap would; the !!
     * fails on an unknown key, and idle() lets a dialog or a posted write land before the next
     * check.
     */
    private fun click(f: SettingsFragment, key: String) {
        f.findPreference<Preference>(key)!!.performClick()
        idle()
    }

    /**
     * Valid only after a click that opened an AndroidX AlertDialog; it keeps returning that dialog
     * until another is shown, even after a dismiss.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Depth-first search from v: it returns v itself when v is a T that passes cond, otherwise the
     * first match among the children in child order, or null; a dialog's decor view holding one
     * EditText yields that EditText however deep it is nested.
     */
    private fun <T : View> find(v: View, type: Class<T>, cond: (T) -> Boolean = { true }): T? {
        if (type.isInstance(v) && cond(type.cast(v))) return type.cast(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), type, cond)?.let { return it }
        return null
    }

    // The system calls these protected hooks of an accessibility service.
    private fun call(target: Any, name: String, vararg args: Any): Any? =
        target.javaClass.declaredMethods.first { it.name == name }.apply { isAccessible = true }.invoke(target, *args)

    /**
     * Polls cond for up to the given seconds, draining the main looper between checks and failing
     * on timeout; the wall clock bounds the wait because the voice session works on other threads.
     */
    private fun waitFor(seconds: Int = 15, cond: () -> Boolean) = waitOnMain(seconds, cond = cond)

    /**
     * Saves wake words through the dialog, picks a wake sound and turns on vibration, and checks
     * that each reaches both the preferences and DeviceConfig.
     */
    @Test
    fun wakeWordsSoundAndVibrationAreStoredAndTakeEffect() {
        val (_, f) = settings()
        // single() requires exactly one built-in entry, so the typed list holds one word
        // DeviceConfig has an entry for, last, and one it has not.
        val known = DeviceConfig.wakeWordEntries.single() // the app's own wake word
        val words = "早上好 ${known.keyword}"
        click(f, "dialog_wakeup_words")
        find(dialog().window!!.decorView, EditText::class.java)!!.setText(words)
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Reloaded so that DeviceConfig's static state follows what the dialog saved before
        // formatWakeWords is called.
        DeviceConfig.loadSettings(app)
        assertEquals(words, f.findPreference<Preference>("dialog_wakeup_words")!!.summary)
        // A known word keeps its tokens for the keyword spotter.
        assertTrue(DeviceConfig.formatWakeWords().endsWith("${known.tokens} :2.0 @${known.keyword}"))

        // The switch starts on, so the first click turns it off and the second turns it back on,
        // which is the click that opens the sound chooser.
        click(f, "dialog_wakeup_sound") // off
        click(f, "dialog_wakeup_sound") // on: choose the sound
        // Position 2 is zero-based: index 2 is stored, and the summary names 提示音3 because the row
        // labels count from one.
        dialog().listView.performItemClick(null, 2, 2L)
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Checked in both places, the preference under its own _index key and the value
        // DeviceConfig holds at run time.
        assertEquals(2, prefs.getInt("dialog_wakeup_sound_index", 0))
        assertEquals(2, DeviceConfig.wakeupSoundIndex)
        assertEquals("已选择: 提示音3", f.findPreference<Preference>("dialog_wakeup_sound")!!.summary)

        click(f, "dialog_wakeup_vibrate")
        // The click already ran what was due; moving the looper clock on 200 ms also runs work
        // posted with a delay before wakeupVibrate is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertTrue(DeviceConfig.wakeupVibrate.get())
    }

    /**
     * The notification permission is granted up front; without it the switch asks for the
     * permission and can turn back off, as the last test shows.
     */
    @Test
    fun backgroundWakeRunsTheRecorderInTheForegroundWithALockToggle() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val (_, f) = settings()
        click(f, "app_background_wake")
        assertTrue(prefs.getBoolean("app_background_wake", false))
        // The click starts RecorderService; its intent is taken from the shadow's queue and used
        // to build the service, as the system would deliver it.
        val start = shadowOf(app).nextStartedService
        assertEquals(RecorderService::class.java.name, start.component!!.className)

        // create() and startCommand(0, 1) run onCreate and onStartCommand with start id 1, and by
        // then the wake lock is held.
        val service = Robolectric.buildService(RecorderService::class.java, start).create().startCommand(0, 1).get()
        val lock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(lock.isHeld)
        // single(): the foreground notification carries exactly one action, and its title offers
        // to cancel the CPU lock.
        val action = shadowOf(service).lastForegroundNotification.actions.single()
        assertEquals("取消CPU锁", action.title)
        // The notification's button releases the lock.
        service.onStartCommand(shadowOf(action.actionIntent).savedIntent, 0, 2)
        assertFalse(lock.isHeld)
        // The notification is posted again under id 1 with the opposite action, which offers to
        // enable the lock.
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertEquals("使能CPU锁", shadowOf(nm).getNotification(1).actions.single().title)

        // Turning the switch off makes the service stop itself.
        click(f, "app_background_wake")
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    /**
     * Needs a live voice session: a ChatServer for the socket and OTA addresses, the agreement
     * dismissed, the device counted as registered, and MainActivity started with the microphone
     * granted.
     */
    @Test
    fun holdingVolumeDownInTheAccessibilityServiceWakesTheAssistant() {
        val server = ChatServer()
        try {
            // commit() writes at once, so loadSettings on the next line already sees both
            // addresses.
            prefs.edit().putString("server_address", server.wsUrl).putString("ota_server_address", server.otaUrl)
                .putBoolean("agreement_show", false).commit()
            DeviceConfig.loadSettings(app)
            MainActivity.deviceRegistered = true
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
            Robolectric.buildActivity(MainActivity::class.java).setup()
            // The ?. keeps the wait going while there is no session yet; it ends once the shared
            // session reports initialized.
            waitFor { w_2.voiceController().session?.initialized == true }

            val (_, f) = settings()
            // The app cannot turn on an accessibility service itself, so the switch sends the user
            // to the system accessibility settings, which is checked through the started intent's
            // action.
            click(f, "app_button_wake")
            assertEquals("android.settings.ACCESSIBILITY_SETTINGS", shadowOf(app).nextStartedActivity.action)
            // The user turns the service on in the system's accessibility settings.
            val controller = Robolectric.buildService(MyAccessibilityService::class.java).create()
            // onServiceConnected is protected, so call() finds it by name and invokes it by
            // reflection.
            call(controller.get(), "onServiceConnected")
            // A new settings screen is opened because f was built before the service connected;
            // the new screen must show the switch checked, with an enabled summary.
            val button = settings().second.findPreference<CheckBoxPreference>("app_button_wake")!!
            assertTrue(button.isChecked && button.summary!!.contains("已开启"))

            // Down and up are 300 ms apart on the looper clock, which counts as holding the key;
            // afterwards the server must have received a listen start.
            call(controller.get(), "onKeyEvent", KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            call(controller.get(), "onKeyEvent", KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN))
            waitFor { server.received.any { it.optString("type") == "listen" && it.optString("state") == "start" } }
            controller.destroy()
        } finally {
            // Closing the server drops the link, and waiting until the client reports it is no
            // longer connected keeps a later test from finding this session still up.
            server.close()
            waitFor { AudioSessionManager.instance?.client?.connected != true }
        }
    }

    /**
     * The floating window needs a model named by live2d_model, the overlay permission and an arm64
     * ABI, all set before the screen opens so that the switch is accepted.
     */
    @Test
    fun floatingWindowShowsOverOtherAppsWhileInTheBackgroundAndHides() {
        // An empty directory m under files/live2d matches the stored model name m.
        File(app.filesDir, "live2d/m").mkdirs()
        prefs.edit().putString("live2d_model", "m").commit()
        DeviceConfig.loadSettings(app)
        ShadowSettings.setCanDrawOverlays(true)
        // Live2D needs an arm64 device; the settings switch it off on others.
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
        val (_, f) = settings()
        click(f, "app_background_live2d")
        assertTrue(prefs.getBoolean("app_background_live2d", false))

        // The service is only created, not started, so its floating window exists before any show
        // request arrives.
        val service = Robolectric.buildService(RecorderService::class.java).create().get()
        // An answer's emotion arrives while no chat screen is open.
        RecorderControl.launchServiceTask(1, null)
        idle()
        val show = shadowOf(app).nextStartedService
        assertEquals("ACTION_SHOW_FLOATING_WINDOW", show.action)
        service.onStartCommand(show, 0, 1)
        idle()
        val window = service.floatingWindow
        // Added to the window manager, which is now the container's parent.
        assertTrue(window.shown && window.container!!.parent != null)
        // Listening in the app again takes it down.
        MainActions.notifyServiceStopped()
        // notifyServiceStopped queues another service intent, and delivering it with start id 2
        // hides the window and clears its container.
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        assertFalse(window.shown)
        assertEquals(null, window.container)
    }

    /**
     * Pinning is declared supported on the shortcut manager's shadow before the click, and the
     * pinned result is read back from that shadow.
     */
    @Test
    fun desktopShortcutIsPinnedAndOpensTheMainScreen() {
        val (a, f) = settings()
        val sm = a.getSystemService(ShortcutManager::class.java)
        shadowOf(sm).setIsRequestPinShortcutSupported(true)
        click(f, "app_shortcut")
        val ok = dialog().getButton(DialogInterface.BUTTON_POSITIVE)
        // OK is disabled while the name field is empty and is enabled by typing; the button is
        // looked up before typing, so the same button object is clicked afterwards.
        assertFalse(ok.isEnabled)
        find(dialog().window!!.decorView, EditText::class.java)!!.setText("助手")
        ok.performClick()
        idle()
        // single() confirms exactly one pinned shortcut, carrying the typed label and an intent
        // aimed at MainActivity.
        val shortcut = sm.pinnedShortcuts.single()
        assertEquals("助手", shortcut.shortLabel)
        assertEquals(MainActivity::class.java.name, shortcut.intent!!.component!!.className)
    }

    /**
     * Copies the MAC through the row's context menu and reads the UUID back from the QR code the
     * dialog draws.
     */
    @Test
    fun deviceIdentityCopiesAndShowsTheUuidAsAQrCode() {
        DeviceConfig.loadSettings(app)
        val (a, f) = settings()
        // A long press on the MAC offers "copy".
        f.scrollToPreference("device_mac")
        idle()
        val position = (f.listView.adapter as PreferenceGroupAdapter).getPreferenceAdapterPosition("device_mac")
        val row = f.listView.findViewHolderForAdapterPosition(position)!!.itemView
        // The platform's internal ContextMenuBuilder is built by reflection to get a real
        // ContextMenu; the row fills it, and the first item, copy, is run.
        val menu = Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
            .getConstructor(Context::class.java).newInstance(a) as ContextMenu
        row.createContextMenu(menu)
        menu.performIdentifierAction(menu.getItem(0).itemId, 0)
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        assertEquals(DeviceConfig.deviceMac, clipboard.primaryClip!!.getItemAt(0).text.toString())

        click(f, "device_uuid")
        // The picture is the first ImageView in the dialog holding a BitmapDrawable; its pixels
        // are decoded with ZXing's QRCodeReader and must give the device UUID.
        val bitmap = (find(dialog().window!!.decorView, ImageView::class.java) { it.drawable is BitmapDrawable }!!.drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val read = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))))
        assertEquals(DeviceConfig.deviceUuid, read.text)
    }

    /**
     * The version row is clicked eleven times, with the looper drained after each click; after
     * that the hidden debug_mode row is visible, the flag is set and the summary starts with the
     * RPC port.
     */
    @Test
    fun tenQuickTapsOnTheVersionUnlockDebugMode() {
        val (_, f) = settings()
        val debug = f.findPreference<CheckBoxPreference>("debug_mode")!!
        assertFalse(debug.isVisible)
        repeat(11) { click(f, "version_info") }
        assertTrue(debug.isVisible)
        // The flag is read through the class, not the fragment, so it outlives this screen and is
        // seen by the one opened next.
        assertTrue(SettingsFragment.debugModeUnlocked)
        assertTrue(debug.summary!!.startsWith("RPC Port:"))
        // Opened again, the screen shows it ticked; unticking locks the local servers to this device again.
        val again = settings().second
        assertTrue(again.findPreference<CheckBoxPreference>("debug_mode")!!.isChecked)
        click(again, "debug_mode")
        assertFalse(SettingsFragment.debugModeUnlocked)
    }

    /**
     * Picks and crops a background picture, then checks the stored file, its aspect ratio and the
     * main screen's background.
     */
    @Test
    fun pickedBackgroundPictureIsStoredAndShownBehindTheChat() {
        val (a, f) = settings()
        click(f, "app_background_picture")
        // A 300 x 500 picture passes through the picker and the crop screen, and pickAndCrop hands
        // the crop result back to the activity.
        pickAndCrop(a, Bitmap.createBitmap(300, 500, Bitmap.Config.ARGB_8888))
        // Cropped to the screen's height to width, and stored.
        val picture = File(app.filesDir, "avatar/background.jpg")
        val stored = BitmapFactory.decodeFile(picture.path)
        val screen = a.resources.displayMetrics
        // The height must equal the width times the screen's height over width, within 1 pixel for
        // rounding; on a 320 by 470 screen, a 300-wide picture would be about 441 high.
        assertEquals(stored.width * screen.heightPixels / screen.widthPixels.toFloat(), stored.height.toFloat(), 1f)
        assertEquals(picture.path, prefs.getString("app_background_picture", ""))

        // A main screen started afterwards uses the stored picture as the background of its root
        // view.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(main.findViewById<View>(R.id.main).background is BitmapDrawable)
    }

    @Test
    fun refusedWakeWordsAndARefusedPermissionLeaveThingsAsTheyWere() {
        val (a, f) = settings()
        click(f, "dialog_wakeup_words")
        val edit = find(dialog().window!!.decorView, EditText::class.java)!!
        val ok = dialog().getButton(DialogInterface.BUTTON_POSITIVE)
        // Only Han words of two characters or more, at most five of them.
        for (words in listOf("hello", "好", "一一 二二 三三 四四 五五 六六")) {
            // The refused cases are Latin letters, a single character and six words; each case is
            // also the assert's message, so a failure names it.
            edit.setText(words)
            assertFalse(words, ok.isEnabled)
        }
        // One Han word of three characters enables OK, and the dialog is then dismissed without
        // saving.
        edit.setText("早上好")
        assertTrue(ok.isEnabled)
        dialog().dismiss()

        // Notifications refused: background wake goes back off.
        click(f, "app_background_wake")
        // The click asked for the notification permission; the answer is delivered as denied
        // through the activity's result callback.
        val request = shadowOf(a).lastRequestedPermission
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        // Both the checkbox and the stored value must be back off, so the refusal is undone in the
        // screen and in storage.
        assertFalse(f.findPreference<CheckBoxPreference>("app_background_wake")!!.isChecked)
        assertFalse(prefs.getBoolean("app_background_wake", true))
    }
}
