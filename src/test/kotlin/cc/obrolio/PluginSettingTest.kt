package cc.obrolio

import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import cc.axyz.obrolio.activity.SettingsActivity
import cc.axyz.obrolio.fragment.IotDeviceListFragment
import cc.axyz.obrolio.fragment.PluginStoreFragment
import cc.axyz.obrolio.fragment.SettingsFragment
import cc.axyz.obrolio.plugin.config.model.ConfigItem
import cc.axyz.obrolio.plugin.util.PluginInstaller
import cc.axyz.obrolio.rpc.PluginRpcClient
import cc.axyz.obrolio.tools.PluginLoader
import chatserver.ChatServer
import chatserver.installProot
import chatserver.layTestPlugin
import chatserver.storeEntry
import chatserver.vendorUrl
import com.google.android.material.switchmaterial.SwitchMaterial
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import validation.ConfigItemValidator
import validation.ValidationError
import validation.ValidationSuccess

/**
 * Plugin configuration: the gear of an installed plugin's row in the plugin store asks the running
 * plugin (stubs/plugin/plugin.py, started under the proot stand-in) for its config schema, the
 * settings page is built from it, each change goes to the plugin, and Save has the plugin store them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class PluginSettingTest {
    private val server = ChatServer()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        // The key uses the plugin's name from its install.json ("test_plugin"), not its folder id
        // "test", so the plugin is already switched on when it loads.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("thing.test_plugin.enabled", true).commit()
        startSettings("vendor_server_address" to server.vendorUrl, "vendor_backup_server_address" to server.vendorUrl)
        val nativeDir = File(app.filesDir.parentFile, "native")
        installProot(nativeDir)
        app.applicationInfo.nativeLibraryDir = nativeDir.path
    }

    @After
    fun stop() {
        PluginInstaller.stopThing("test")
        server.close()
    }

    /**
     * This waits up to 20 seconds, checking in 100 ms steps.
     */
    private fun waitFor(seconds: Int = 20, cond: () -> Boolean) = waitOnMain(seconds, stepMs = 100, cond = cond)

    // Gear → settings page from the plugin's schema; edits reach the plugin, Save stores them.
    @Test
    fun gearOpensThePluginsSettingsAndSaveHasThePluginStoreThem() {
        val log = layTestPlugin(app.filesDir, "test")
        // layTestPlugin returns the plugin's log file, so its parent is the plugin's folder under
        // the files directory.
        val dir = log.parentFile
        // Its store entry, as an install from the store leaves it: the plugin has settings.
        File(dir, "install.json").writeText(storeEntry("test", "").put("name", "test_plugin").put("settings", true).toString())
        PluginLoader.loadPlugin(app, "test")
        val client = PluginRpcClient.sharedInstance
        // The mapping is keyed by the plugin's name, and it is read under the map's own lock.
        waitFor { synchronized(client.pluginMapping) { client.pluginMapping.containsKey("test_plugin") } }

        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val fragment = settings.supportFragmentManager.fragments.filterIsInstance<SettingsFragment>().single()
        fragment.findPreference<Preference>("iot_device_list")!!.performClick()
        // Idling the main looper commits the fragment transaction, so the tag lookup below can
        // find the new fragment.
        shadowOf(Looper.getMainLooper()).idle()
        (settings.supportFragmentManager.findFragmentByTag("iot_device_list") as IotDeviceListFragment)
            .findPreference<Preference>("thing.store")!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val store = settings.supportFragmentManager.findFragmentByTag("iot_plugin_store") as PluginStoreFragment
        waitFor { store.pluginsByName["test"] != null }
        val list = store.binding!!.firstView as RecyclerView
        // The list is measured and laid out by hand at the size from @Config; without this it has
        // no view holders, and findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1400, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 400, 1400)
        list.findViewHolderForAdapterPosition(store.pluginsByName["test"]!!.first)!!.itemView.findViewById<View>(R.id.plugin_settings).performClick()
        waitFor { settings.supportFragmentManager.findFragmentByTag("PluginSettingFragment")?.view != null }
        val page = settings.supportFragmentManager.findFragmentByTag("PluginSettingFragment")!!.requireView()

        val greeting = page.findViewWithTag<EditText>("greeting")
        assertEquals("hello", greeting.text.toString())
        // The empty value shows the field error, yet it is still sent: the log gets "set
        // greeting=" with nothing after it.
        greeting.setText("")
        assertEquals("字段不能为空", greeting.error)
        waitFor { log.readLines().contains("set greeting=") }
        greeting.setText("hi")
        page.findViewWithTag<SwitchMaterial>("loud").isChecked = true
        (page.findViewWithTag<LinearLayout>("days").getChildAt(2) as CheckBox).isChecked = true
        // The values appear as the Python plugin prints them, hence "True".
        waitFor { log.readLines().containsAll(listOf("set greeting=hi", "set loud=True", "set days=[0, 1]")) }
        // The first option's box is the layout's own: unticking it is sent too.
        (page.findViewWithTag<LinearLayout>("days").getChildAt(1) as CheckBox).isChecked = false
        waitFor { log.readLines().contains("set days=[1]") }

        page.findViewById<View>(R.id.save).performClick()
        // The toast comes only after the plugin has answered the save request.
        waitFor { ShadowToast.getTextOfLatestToast() == "保存成功" }
        // The file holds the last values sent, not the defaults from the schema.
        val saved = JSONObject(File(dir, "settings.json").readText())
        assertEquals("hi", saved.getString("greeting"))
        assertEquals("[1]", saved.getJSONArray("days").toString())
        // After a successful save, the settings page is removed from the back stack.
        waitFor { settings.supportFragmentManager.findFragmentByTag("PluginSettingFragment") == null }
    }

    // Numbers must be given, be numbers and lie in range; a pattern must match the whole value, its message falling back to the hint.
    @Test
    fun validatorChecksNumbersRangesAndWholeValuePatterns() {
        val number = ConfigItem("number", "n", "N", min = 1, max = 10)
        // The empty check comes first, so an empty value gets this message and not the one about a
        // number.
        assertEquals(ValidationError("字段不能为空"), ConfigItemValidator.validate(number, ""))
        assertEquals(ValidationError("数值不能小于1"), ConfigItemValidator.validate(number, "0"))
        assertEquals(ValidationError("数值不能大于10"), ConfigItemValidator.validate(number, "11"))
        assertEquals(ValidationError("请输入有效的数字"), ConfigItemValidator.validate(number, "ten"))
        // The bounds are inclusive: 10 passes with max = 10, while 11 fails.
        assertEquals(ValidationSuccess, ConfigItemValidator.validate(number, "10"))
        val code = ConfigItem("text", "c", "C", hint = "four digits", pattern = "\\d{4}")
        // "12345" contains four digits but fails, because the pattern must match the whole value.
        // With no message of its own, the error falls back to the hint.
        assertEquals(ValidationError("four digits"), ConfigItemValidator.validate(code, "12345"))
        assertEquals(ValidationSuccess, ConfigItemValidator.validate(code, "1234"))
    }
}
