/*
 * Change listener for IoT plugin preferences. It disables the preference and starts
 * `ThingToggleCoroutine` in the fragment's lifecycle scope with the requested value, treating a
 * non-Boolean value as false. It returns false so the preference does not store the new value
 * itself.
 */
package cc.axyz.obrolio.fragment

import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference

import cc.axyz.obrolio.iot.core.IotPlugin

import kotlinx.coroutines.launch

class ThingToggleListener(
    private val fragment: IotDeviceListFragment,
    val thing: IotPlugin
) : Preference.OnPreferenceChangeListener {
    override fun onPreferenceChange(
        preference: Preference, newValue: Any?
    ) = (newValue as? Boolean ?: false)
        .also {
            preference.setEnabled(false)
            fragment.lifecycleScope.launch {
                ThingToggleCoroutine(fragment, thing, it, preference)()
            }
        }
        .let { false }
}
