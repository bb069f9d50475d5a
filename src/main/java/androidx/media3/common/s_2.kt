package androidx.media3.common

import androidx.preference.EditTextPreference
import androidx.preference.Preference
import cc.axyz.obrolio.security.DeviceConfig
import com.google.common.util.concurrent.w_2

/**
 * Summary providers and change listeners of the settings screen; [kind] picks the preference:
 * 23/24 server_address, 25/26 auth_token, 27 app_title, 28 dialog_continue, 29 dialog_full_duplex.
 */
class s_2(private val kind: Int) : Preference.SummaryProvider<EditTextPreference>,
    Preference.OnPreferenceChangeListener {

    override fun provideSummary(preference: EditTextPreference): CharSequence? {
        val text = preference.text
        return when {
            text.isNullOrEmpty() -> "未设置"
            // The token is not shown in clear.
            kind == 25 -> "*".repeat(text.length)
            else -> text
        }
    }

    /**
     * The new value is taken over at once, so the next connection uses it.
     */
    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        when (kind) {
            24 -> DeviceConfig.serverUrl = newValue as String
            26 -> DeviceConfig.deviceToken = newValue as String
            28 -> DeviceConfig.continueDialog = newValue as Boolean
            else -> DeviceConfig.fullDuplex = newValue as Boolean
        }
        // A running voice session takes the two switches over at once.
        w_2.voiceController().run { session?.wakeDetectorDisabled = micMuted; session?.cloudReady = speakerOn }
        return true
    }
}
