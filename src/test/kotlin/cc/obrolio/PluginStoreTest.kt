package cc.obrolio

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.recyclerview.widget.RecyclerView
import cc.axyz.obrolio.activity.SettingsActivity
import cc.axyz.obrolio.fragment.IotDeviceListFragment
import cc.axyz.obrolio.fragment.PluginStoreFragment
import cc.axyz.obrolio.fragment.SettingsFragment
import cc.axyz.obrolio.fragment.UninstallPluginDialog
import cc.axyz.obrolio.iot.core.PluginRegistry
import cc.axyz.obrolio.plugin.util.PluginInstaller
import chatserver.ChatServer
import chatserver.installProot
import chatserver.pluginArchive
import chatserver.pluginDownloads
import chatserver.pluginVersion
import chatserver.storeEntry
import chatserver.vendorUrl
import com.google.common.util.concurrent.w_2
import java.io.File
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
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

/**
 * The plugin store (settings → IoT devices → store) against the stand-in cloud's plugin list
 * (stubs/chatserver/Plugins.kt), which serves the plugins of stubs/plugin as zip archives. Where the
 * app runs proot, stubs/proot/libproot.sh runs the plugin's main.sh on this machine.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class PluginStoreTest {
    private val server = ChatServer()
    private val app = RuntimeEnvironment.getApplication()
    private val rootfs = File(app.filesDir, "alpine/rootfs")
    private val installed = File(rootfs, "plugins/demo_light")

    @Before
    fun start() {
        startSettings("server_address" to server.wsUrl, "ota_server_address" to server.otaUrl,
            "vendor_server_address" to server.vendorUrl, "vendor_backup_server_address" to server.vendorUrl)
        val nativeDir = File(app.filesDir.parentFile, "native")
        installProot(nativeDir)
        app.applicationInfo.nativeLibraryDir = nativeDir.path
        pluginVersion = "1.0.0"
        pluginDownloads.clear()
    }

    @After
    fun stop() {
        PluginInstaller.stopThing("demo_light")
        PluginRegistry.pluginsByName.clear()
        server.close()
    }

    private fun waitFor(seconds: Int = 20, cond: () -> Boolean) = waitOnMain(seconds, stepMs = 100, cond = cond)

    private fun openStore(): PluginStoreFragment {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val fragment = settings.supportFragmentManager.fragments.filterIsInstance<SettingsFragment>().single()
        fragment.findPreference<Preference>("iot_device_list")!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val devices = fragment.parentFragmentManager.findFragmentByTag("iot_device_list") as IotDeviceListFragment
        devices.findPreference<Preference>("thing.store")!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return fragment.parentFragmentManager.findFragmentByTag("iot_plugin_store") as PluginStoreFragment
    }

    /** The row's action button once the list has laid it out. */
    private fun button(store: PluginStoreFragment, id: String): Button {
        val list = store.binding!!.firstView as RecyclerView
        waitFor { store.pluginsByName[id] != null }
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1400, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 400, 1400)
        val holder = list.findViewHolderForAdapterPosition(store.pluginsByName[id]!!.first)!!
        return holder.itemView.findViewById(R.id.plugin_install)
    }

    // The installed plugin (install.json on disk) and the server's newer one are one row, marked for update.
    @Test
    fun storeMergesInstalledPluginsWithTheServersListAndOffersUpdates() {
        installed.mkdirs()
        File(installed, "install.json").writeText(storeEntry("demo_light", "").toString())
        pluginVersion = "1.0.10"
        val store = openStore()
        waitFor { store.safePlugins.singleOrNull()?.version == "1.0.10" }
        val row = store.safePlugins.single()
        assertTrue(row.isInstalled && row.isUpdate)
        assertEquals("更新", button(store, "demo_light").text.toString())
        // Updated, the row shows the plugin installed, no longer "更新".
        installAsh(rootfs)
        button(store, "demo_light").performClick()
        waitFor { pluginDownloads.isNotEmpty() && !row.isUpdate }
        assertEquals(View.GONE, button(store, "demo_light").visibility)
    }

    // Install downloads the archive, unpacks it under plugins/<id>, reads its info and lists it installed; uninstall removes it.
    @Test
    fun installDownloadsUnpacksAndInitialisesThePluginAndUninstallRemovesIt() {
        val store = openStore()
        // The Alpine bundle comes first; the stand-in root file system's shell is the host's.
        waitFor { File(rootfs, "bin/busybox-static").canExecute() }
        installAsh(rootfs)
        val install = button(store, "demo_light")
        assertEquals("安装", install.text.toString())
        install.performClick()
        waitFor { store.safePlugins.single().isInstalled }
        assertEquals(listOf("/plugins/demo_light.zip"), pluginDownloads)
        assertTrue(File(installed, "main.sh").exists())
        assertTrue(File(installed, "info.json").readText().contains("turn_on"))
        assertEquals(View.GONE, button(store, "demo_light").visibility)

        UninstallPluginDialog(store)(store.safePlugins.single())
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(installed.exists())
        assertFalse(store.safePlugins.single().isInstalled)
    }

    // The toolbar's import picks an archive, which is installed the same way as a new custom row.
    @Test
    fun importedArchiveIsInstalledAsACustomPlugin() {
        val store = openStore()
        waitFor { File(rootfs, "bin/busybox-static").canExecute() && store.pluginsByName["demo_light"] != null }
        installAsh(rootfs)
        val picked = File(app.filesDir, "picked.zip")
        val settings = store.requireActivity() as SettingsActivity
        fun pick(bytes: ByteArray) {
            picked.writeBytes(bytes)
            settings.onOptionsItemSelected(RoboMenuItem(R.id.action_import))
            val pick = shadowOf(settings).nextStartedActivityForResult
            shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK,
                Intent().setData(FileProvider.getUriForFile(app, "cc.obrolio.fileprovider", picked)))
        }
        // A file that is no zip holds no plugin folder: the installer says so.
        pick("no zip".toByteArray())
        waitFor { ShadowDialog.getLatestDialog() is androidx.appcompat.app.AlertDialog }
        assertEquals("插件安装失败: 插件目录不存在", ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        pick(pluginArchive(File("stubs/plugin/demo_light")))
        waitFor { store.safePlugins.size == 2 }
        val custom = store.safePlugins[1]
        assertTrue(custom.isInstalled && custom.isCustom)
        assertTrue(File(installed, "info.json").readText().contains("turn_on"))
        // Loaded as the store's install loads it: the IoT list has its switch.
        assertEquals("demo_light", PluginRegistry.pluginsByName["demo_light"]?.pluginId)
        assertTrue(pluginDownloads.isEmpty())
    }

    // Installed from the store and switched on in the IoT list, the plugin runs (proot
    // stand-in); the chat server calls its MCP tool over the chat session, and cloud events reach it.
    @Test
    fun pluginSwitchedOnInTheIotListServesItsToolToTheChatServerAndGetsEvents() {
        val store = openStore()
        waitFor { File(rootfs, "bin/busybox-static").canExecute() }
        installAsh(rootfs)
        button(store, "demo_light").performClick()
        waitFor { store.safePlugins.single().isInstalled }
        val fragments = store.parentFragmentManager
        fragments.popBackStack()
        shadowOf(Looper.getMainLooper()).idle()
        val devices = fragments.findFragmentByTag("iot_device_list") as IotDeviceListFragment
        val toggle = devices.findPreference<CheckBoxPreference>("thing.demo_light.enabled")!!
        toggle.performClick()
        // The toggle's tries (about 1 s on the main looper's clock) can end before the process has connected: then again.
        waitFor { w_2.pluginRpcClient().pluginMapping.containsKey("demo_light") && toggle.isEnabled }
        if (!toggle.isChecked) toggle.performClick()
        waitFor { toggle.isChecked && toggle.isEnabled }
        val log = File(installed, "plugin.log")
        assertTrue(log.readText().contains("enabled True"))

        val call = server.mcp.call("add_numbers", JSONObject().put("a", 2).put("b", 3))
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { w_2.voiceController().session?.initialized == true }
        main.findViewById<View>(R.id.btn_mic).performClick()
        waitFor { server.mcp.reply(call) != null }
        val result = server.mcp.reply(call)!!.getJSONObject("result")
        assertEquals("5", result.getJSONArray("content").getJSONObject(0).getString("text"))
        waitFor { log.readText().contains("\"event\": \"chat_ready\"") }
    }
}
