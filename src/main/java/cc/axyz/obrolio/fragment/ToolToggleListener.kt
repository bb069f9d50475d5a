/*
 * Change listener for built-in tools. It passes the requested value, or false when the value is
 * not a Boolean, to `PreferenceUpdateSuspendLambda` in the fragment's lifecycle scope. It returns
 * false, so the checkbox only changes if that function sets it.
 */
package cc.axyz.obrolio.fragment

import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference

import cc.axyz.obrolio.mcp.BuildInTool

import kotlinx.coroutines.launch

class ToolToggleListener(
    private val fragment: IotDeviceListFragment,
    val tool: BuildInTool
) : Preference.OnPreferenceChangeListener {
    override fun onPreferenceChange(
        preference: Preference, newValue: Any?
    ) = (newValue as? Boolean ?: false)
        .also { value ->
            fragment.lifecycleScope.launch {
                PreferenceUpdateSuspendLambda(preference, this@ToolToggleListener, fragment, value)
            }
        }
        .let { false }
}
