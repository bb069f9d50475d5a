/*
 * Robolectric tests of the app against the vendor cloud endpoints a ChatServer serves: activation
 * and registration, the store's need for a code, the licence check, the startup report and notice,
 * the help link, crash capture with feedback, and resource downloads. Each test instance starts
 * its own server, whose URLs are written into the settings in @Before before any activity is
 * built, and reads the server's cloudLog to see what the app sent. waitFor hands waitOnMain a 100
 * ms step and a 15 s limit. dialogWith polls for a showing appcompat dialog by its message text,
 * since dialogs appear asynchronously.
 */
package cc.obrolio

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceManager
import cc.axyz.obrolio.activity.SettingsActivity
import cc.axyz.obrolio.audio.impl.AudioEngine
import cc.axyz.obrolio.fragment.ActivationDialogFragment
import cc.axyz.obrolio.fragment.IotDeviceListFragment
import cc.axyz.obrolio.fragment.SettingsFragment
import cc.axyz.obrolio.security.DeviceConfig
import chatserver.ChatServer
import chatserver.cloudLog
import chatserver.vendorUrl
import com.google.android.material.textfield.TextInputLayout
import com.google.common.util.concurrent.AppState
import java.io.File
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast

/**
 * The vendor cloud's services against the stand-in (stubs/chatserver/Cloud.kt), which the app reaches
 * through `vendor_server_address`; the app is started the way a device with an accepted agreement is.
 */
@RunWith(RobolectricTestRunner::class)
class CloudTest {
    private val server = ChatServer()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        // Both the main and the backup vendor addresses point at the server; the plugin-store test
        // moves the main one to a closed port so that the backup is used.
        startSettings("server_address" to server.wsUrl, "ota_server_address" to server.otaUrl,
            "vendor_server_address" to server.vendorUrl, "vendor_backup_server_address" to server.vendorUrl)
    }

    @After
    fun stop() = server.close()

    private fun waitFor(seconds: Int = 15, cond: () -> Boolean) = waitOnMain(seconds, stepMs = 100, cond = cond)

    /**
     * setup() takes MainActivity to resumed before the test acts on it.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun openSettings(): SettingsFragment {
        val main = launch()
        // The settings button only records an intent under Robolectric, so SettingsActivity is
        // built from that intent.
        main.findViewById<View>(R.id.btn_settings).performClick()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        return settings.supportFragmentManager.fragments.filterIsInstance<SettingsFragment>().single()
    }

    // The app's own dialogs (Material, on appcompat) whose message holds the text.
    private fun dialogWith(text: String): androidx.appcompat.app.AlertDialog {
        // found is written inside the polled condition; waitFor returns only after it was set, so
        // found!! below holds the match.
        var found: androidx.appcompat.app.AlertDialog? = null
        waitFor {
            // Only appcompat dialogs that are still showing count, matched by a substring of their
            // android.R.id.message text.
            found = ShadowDialog.getShownDialogs().filterIsInstance<androidx.appcompat.app.AlertDialog>()
                .firstOrNull { it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text?.contains(text) == true }
            found != null
        }
        return found!!
    }

    /**
     * An activation code is checked for UUID format first; a well-formed code is sent for
     * registration, the server refuses it, and the stored code is cleared.
     */
    @Test
    fun activationCodeIsCheckedThenSentForRegistrationWhichTheServerRefuses() {
        val fragment = openSettings()
        fragment.findPreference<Preference>("app_activate")!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // idle() runs the pending fragment transaction, so the dialog fragment can be found by its
        // tag.
        val dialog = fragment.requireActivity().supportFragmentManager.findFragmentByTag("ActivationDialogFragment") as ActivationDialogFragment
        val input = dialog.dialog!!.findViewById<EditText>(R.id.activation_code_input)
        input.setText("not-a-code")
        dialog.buttonActivate.performClick()
        // A malformed code is rejected in the dialog itself, with an error on the input layout;
        // the single registration asserted below shows it was never sent.
        assertEquals("激活码格式不正确 (UUID格式)", dialog.dialog!!.findViewById<TextInputLayout>(R.id.activation_code_layout).error.toString())

        val code = "0f8fad5b-d9cb-469f-a165-70867728950e"
        input.setText(code)
        dialog.buttonActivate.performClick()
        waitFor { dialog.messageView.visibility == View.VISIBLE }
        assertEquals("注册码 $code 未注册", dialog.messageView.text.toString())
        // The registration carries the code, the device MAC as Device-Id and the device UUID as
        // Client-Id, in that order and separated by spaces.
        assertEquals("$code Device-Id=${DeviceConfig.deviceMac} Client-Id=${DeviceConfig.deviceUuid}", server.cloudLog.registrations.single())
        // After the refusal the preference holds an empty value instead of the refused code.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("app_activate", null))
        assertTrue(fragment.findPreference<Preference>("app_activate")!!.summary!!.contains("未注册"))
    }

    /**
     * With no code the agent store is refused; once a code is stored and loaded, checking
     * app_activate_open hides the network settings.
     */
    @Test
    fun agentStoreNeedsACodeAndARegisteredServerHidesTheNetworkSettings() {
        val fragment = openSettings()
        fragment.findPreference<Preference>("iot_agent_list")!!.performClick()
        assertEquals("服务器密钥未注册，请先注册", ShadowToast.getTextOfLatestToast())
        assertNull(fragment.parentFragmentManager.findFragmentByTag("iot_agent_store"))
        // As on a device whose code was registered before.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("app_activate", "0f8fad5b-d9cb-469f-a165-70867728950e").commit()
        // loadSettings copies the freshly written code into DeviceConfig; the preference alone is
        // not read by the fragment here.
        DeviceConfig.loadSettings(app)
        val network = fragment.findPreference<PreferenceCategory>("network_category")!!
        assertTrue(network.isVisible)
        fragment.findPreference<CheckBoxPreference>("app_activate_open")!!.performClick()
        // The network category's visibility follows the app_activate_open checkbox.
        assertFalse(network.isVisible)
    }

    @Test
    fun licenceCheckOfAnUnregisteredDeviceIsRefusedAndKeepsTheAppLocked() {
        // These static flags outlive a single test, so each is reset to the locked state first.
        MainActivity.deviceRegistered = false
        MainActivity.licenseVerified = false
        MainActivity.verificationDone = false
        // The device has a code entered, which the registration check then asks about.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("app_activate", "0f8fad5b-d9cb-469f-a165-70867728950e").commit()
        DeviceConfig.loadSettings(app)
        val main = launch()
        // The licence dialog appears, yet the empty licenceRequests log shows no licence request
        // reached the server.
        val dialog = dialogWith("签名校验失败")
        assertFalse(MainActivity.licenseVerified)
        assertTrue(server.cloudLog.licenceRequests.isEmpty())
        // 注册: the registration check asks the server about the code, which it refuses.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        dialogWith("注册码 0f8fad5b-d9cb-469f-a165-70867728950e 未注册")
        // The refused registration leaves deviceRegistered false.
        assertFalse(MainActivity.deviceRegistered)
        // The features stay behind the checks.
        assertTrue(main.checkRegistered())
    }

    /**
     * Startup reports the version to the server and shows a notice linking to the server's help
     * page; a preference keyed by the version name is set to true.
     */
    @Test
    fun startupReportsTheVersionAndShowsTheAnnouncement() {
        launch()
        // The notice of this server (it links to its own help page).
        var notice: Spanned? = null
        waitFor {
            // The cast to Spanned throws if a platform dialog's message is plain text.
            notice = ShadowDialog.getShownDialogs().filterIsInstance<android.app.AlertDialog>()
                .map { it.findViewById<TextView>(android.R.id.message).text as Spanned }
                .firstOrNull { text -> text.getSpans(0, text.length, URLSpan::class.java).any { it.url == server.vendorUrl + "/docs/app" } }
            notice != null
        }
        assertEquals("欢迎使用 3.0.0.2 使用帮助", notice.toString())
        val report = server.cloudLog.reports.first()
        assertEquals("3.0.0.2", report.getJSONObject("version").getString("versionName"))
        assertTrue(report.getBoolean("new_version"))
        // The preference key is the version name itself, and true is stored under it.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("3.0.0.2", false))
    }

    /**
     * The help button opens the URL the server gives, and a tap with no app to open it leaves no
     * saved crash trace.
     */
    @Test
    fun helpButtonOpensTheUrlTheServerGives() {
        val main = launch()
        main.findViewById<View>(R.id.btn_help).performClick()
        // peek waits for the VIEW intent without taking it; the next line then takes it and checks
        // its URI.
        waitFor { shadowOf(main).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        assertEquals(server.vendorUrl + "/docs/app", shadowOf(main).nextStartedActivity.data.toString())
        // With no app here that opens web links, the tap opens nothing and the app goes on: after 2 s
        // (the fetch and the start), no crash trace was saved.
        shadowOf(app).checkActivities(true)
        // Robolectric now checks that a started activity resolves, so this second tap's VIEW
        // intent has nothing to open it.
        main.findViewById<View>(R.id.btn_help).performClick()
        val settled = System.currentTimeMillis() + 2000
        // Waits 2 s of wall time, long enough for the URL fetch and the start attempt, before
        // reading the saved exception.
        waitFor { System.currentTimeMillis() > settled }
        // No crash trace was saved by the failed start.
        assertEquals("", AppState.getLastException(app))
    }

    @Test
    fun crashSavesTheTraceRelaunchesAndOffersItOnTheNextStart() {
        // Calls the default uncaught-exception handler directly, as an uncaught crash would.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        assertTrue(AppState.getLastException(app).contains("IllegalStateException: boom"))
        // The handler saves the trace, kills the process (recorded by ShadowProcess) and starts
        // MainActivity again.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        launch()
        // On the next start the saved trace is offered in a dialog.
        dialogWith("IllegalStateException: boom")
    }

    @Test
    fun feedbackReportIsUploadedWithTheTraceAndClearsIt() {
        // A saved trace is the state a crash leaves behind; launch() then offers it for feedback.
        AppState.saveException(app, "java.lang.IllegalStateException: boom\n\tat cc.obrolio.X.run(X.kt:1)")
        launch()
        val dialog = dialogWith("boom")
        dialog.findViewById<EditText>(R.id.etFeedback)!!.setText("it closed by itself")
        // The positive button sends the report; the dialog closing marks that the upload finished.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { !dialog.isShowing }
        val feedback = server.cloudLog.feedback.single()
        assertEquals("3.0.0.2", feedback.getJSONObject("version").getString("versionName"))
        assertEquals("it closed by itself", feedback.getJSONObject("feedback").getString("description"))
        // The upload carries the version, the typed description and the saved stack trace; the
        // trace is then cleared.
        assertTrue(feedback.getJSONObject("feedback").getString("stackTrace").contains("boom"))
        assertEquals("", AppState.getLastException(app))
    }

    /**
     * Opens the store from the IoT device list; the bundle list and the bundle come from the
     * backup server, and the archive is unpacked and deleted.
     */
    @Test
    fun pluginStoreDownloadsAndUnpacksTheAlpineBundleForThisDevicesAbis() {
        // The first vendor server is down (a closed port): the backup one serves the list and the bundle.
        startSettings("vendor_server_address" to "http://127.0.0.1:1")
        val fragment = openSettings()
        fragment.findPreference<Preference>("iot_device_list")!!.performClick()
        // idle() runs the transaction that adds the IoT device list fragment, so it can be found
        // by its tag.
        shadowOf(Looper.getMainLooper()).idle()
        val devices = fragment.parentFragmentManager.findFragmentByTag("iot_device_list") as IotDeviceListFragment
        devices.findPreference<Preference>("thing.store")!!.performClick()
        val busybox = File(app.filesDir, "alpine/rootfs/bin/busybox-static")
        // An executable busybox-static in the unpacked rootfs is taken as the sign that download
        // and unpacking finished.
        waitFor { busybox.canExecute() }
        // A single resource query asks for type alpine_resources_bundle and passes this device's
        // ABIs.
        assertTrue(server.cloudLog.resourceQueries.single().contains("&type=alpine_resources_bundle&abis="))
        assertEquals(listOf("alpine_resources_bundle"), server.cloudLog.files)
        // The downloaded archive alpine.tar.gz is deleted once it is unpacked.
        assertFalse(File(app.filesDir, "alpine.tar.gz").exists())
    }

    // The wake switch fetches the keyword model the same way.
    @Test
    fun wakeSwitchDownloadsTheKeywordModelAndStartsWakeDetection() {
        // RECORD_AUDIO is granted up front so wake detection can start listening once the model is
        // present.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val fragment = openSettings()
        val wake = fragment.findPreference<CheckBoxPreference>("dialog_wakeup_open")!!
        wake.performClick()
        // The checkbox only ends up checked after the model has been fetched.
        waitFor { wake.isChecked }
        val model = File(app.filesDir, "sherpa-onnx-kws-zipformer-wenetspeech-3.3M-2024-01-01")
        assertTrue(File(model, "tokens.txt").isFile && File(model, "keywords.txt").isFile)
        assertTrue(server.cloudLog.resourceQueries.single().endsWith("&type=kws"))
        // The downloaded model's MD5 is stored in resource_md5_json under the model folder's name:
        // 32 hex characters.
        val md5 = JSONObject(PreferenceManager.getDefaultSharedPreferences(app).getString("resource_md5_json", "{}")!!)
        assertEquals(32, md5.getString(model.name).length)
        assertTrue(DeviceConfig.wakeupOpen.get())
        // An AudioEngine instance appearing is taken as wake detection having started.
        waitFor { AudioEngine.instance != null }
    }
}
