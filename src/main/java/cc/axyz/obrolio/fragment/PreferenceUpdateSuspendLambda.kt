/*
 * Handles a built-in tool toggle. It gates the change behind permission checks that apply only to
 * two tool keys, and each check returns a pair of a success flag and a message that is toasted on
 * failure. Only when every applicable check passes does it ask `McpServer` to change the feature.
 * The checkbox is set only if `McpServer` reports success.
 */
package cc.axyz.obrolio.fragment

import android.widget.Toast

import androidx.preference.CheckBoxPreference
import androidx.preference.Preference

import cc.axyz.obrolio.mcp.McpServer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PreferenceUpdateSuspendLambda(
    preference: Preference,
    listener: ToolToggleListener,
    fragment: IotDeviceListFragment,
    value: Boolean
) {
    // The preference is disabled while the suspended checks run, which blocks repeated taps from
    // starting overlapping updates.
    preference.setEnabled(false)
    val ok = if (listener.tool.key == "thing.AppLauncher.enabled") {
        withContext(Dispatchers.Main) {
            AppLauncherCoroutine(fragment)
        }.also {
            if (!it.first) {
                Toast.makeText(
                    fragment.context,
                    it.second, Toast.LENGTH_SHORT
                ).show()
            }
        }.first
    } else {
        true
    }
    val ok2 = if (listener.tool.key == "thing.ImageRecognition.enabled") {
        // The camera result is kept aside rather than short-circuited, so the second permission
        // request still runs and toasts even when the camera check fails.
        val cameraOk = withContext(Dispatchers.Main) {
            fragment.CameraPermissionRequest()
        }.also {
            if (!it.first) {
                Toast.makeText(
                    fragment.context,
                    it.second, Toast.LENGTH_SHORT
                ).show()
            }
        }.first
        withContext(Dispatchers.Main) {
            fragment.PermissionRequestCoroutine()
        }.also {
            if (!it.first) {
                Toast.makeText(
                    fragment.context,
                    it.second, Toast.LENGTH_SHORT
                ).show()
            }
        }.first && cameraOk
    } else {
        true
    }
    // If a check fails or `setFeatureEnabled` returns false, the checkbox keeps its old state,
    // because the listener already rejected the change.
    if (ok && ok2) {
        McpServer
            .setFeatureEnabled(listener.tool, value)
            .let {
                if (it) {
                    (preference as? CheckBoxPreference)?.setChecked(value)
                }
            }
    }
    preference.setEnabled(true)
}
