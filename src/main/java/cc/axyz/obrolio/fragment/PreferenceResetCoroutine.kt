/*
 * Delegates to restorePreference, passing false for the given preference.
 */
package cc.axyz.obrolio.fragment

import androidx.preference.Preference

internal suspend fun SettingsFragment.resetPreference(preference: Preference) {
    restorePreference(preference, false)
}
