/*
 * Opens settings through the main screen's settings button and checks that an edited server
 * address reaches both the default preferences and DeviceConfig.serverUrl. The settings activity
 * is built from the exact intent the main screen started, so the navigation is checked too.
 */
package cc.obrolio

import android.view.View
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceManager
import cc.axyz.obrolio.activity.SettingsActivity
import cc.axyz.obrolio.fragment.SettingsFragment
import cc.axyz.obrolio.security.DeviceConfig
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Test
    fun settingsOpenFromTheMainScreenAndStoreWhatIsEdited() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.btn_settings).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, intent.component!!.className)

        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        val fragment = settings.supportFragmentManager.fragments.filterIsInstance<SettingsFragment>().single()
        val server = fragment.findPreference<EditTextPreference>("server_address")!!
        // callChangeListener runs the listener the app attached, as an edit would; assigning text
        // is what EditTextPreference persists.
        server.callChangeListener("ws://localhost:9/obrolio/v1/")
        server.text = "ws://localhost:9/obrolio/v1/"

        // loadSettings reads back from storage, so serverUrl shows what was persisted.
        DeviceConfig.loadSettings(settings)
        assertEquals("ws://localhost:9/obrolio/v1/", DeviceConfig.serverUrl)
        assertEquals(
            "ws://localhost:9/obrolio/v1/",
            PreferenceManager.getDefaultSharedPreferences(settings).getString("server_address", null)
        )
    }
}
