package cc.axyz.obrolio.fragment

import android.widget.Toast
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import cc.axyz.obrolio.iot.core.IotPlugin

/**
 * A plugin's toggle in the IoT list: starts the plugin and sets its state, then ticks the box (which
 * stores thing.<name>.enabled) on success or shows why it failed.
 */
class ThingToggleCoroutine(
    private val fragment: IotDeviceListFragment,
    private val thing: IotPlugin,
    private val enabled: Boolean,
    private val preference: Preference
) {
    suspend operator fun invoke() {
        val result = waitForDeviceState(fragment, thing, enabled)
        preference.isEnabled = true
        if (result.first) {
            (preference as CheckBoxPreference).isChecked = enabled
        } else {
            fragment.context?.let { Toast.makeText(it, result.second ?: "操作失败", Toast.LENGTH_SHORT).show() }
        }
    }
}
