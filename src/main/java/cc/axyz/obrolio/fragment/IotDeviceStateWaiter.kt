package cc.axyz.obrolio.fragment

import cc.axyz.obrolio.iot.core.IotPlugin
import cc.axyz.obrolio.plugin.util.PluginInstaller
import java.io.File
import kotlinx.coroutines.delay

internal suspend fun waitForDeviceState(
    iotDeviceListFragment: IotDeviceListFragment,
    device: IotPlugin,
    targetState: Boolean
): Pair<Boolean, String?> {
    // First attempt to directly set the state
    val context = iotDeviceListFragment.context ?: return Pair(false, "\u64cd\u4f5c\u5931\u8d25")

    // Start the plugin first if it is installed in the rootfs
    if (!device.hidden && File(
            context.filesDir,
            "alpine/rootfs/plugins/" + device.pluginId + "/info.json"
        ).exists()
    ) {
        // Hidden devices are never started here, even when installed.
        PluginInstaller.startThing(context.applicationContext, device)
    }
    var result = device.applyEnabled(targetState) as Pair<Boolean, String?>


    // Non-hidden devices get at most 11 attempts: this one, one after 100 ms, then nine more 100
    // ms apart, about 1 s of waiting.
    if (result.first) {
        return Pair(true, result.second)
    }

    // Set failed, wait 100ms
    delay(100)

    // Try setting the state again
    result = device.applyEnabled(targetState) as Pair<Boolean, String?>

    if (result.first) {
        return Pair(true, result.second)
    }


    // Retry up to nine more times
    for (i in 1..9) {
        // Hidden devices are not retried
        if (device.hidden) {
            // A hidden device stops after its second attempt and returns that attempt's message.
            return Pair(false, result.second)
        }

        // Wait 100ms
        delay(100)

        // Try setting the state again
        result = device.applyEnabled(targetState) as Pair<Boolean, String?>
        if (result.first) {
            return Pair(true, result.second)
        }
    }

    // If all retries failed, return failure
    return Pair(false, result.second)
}
