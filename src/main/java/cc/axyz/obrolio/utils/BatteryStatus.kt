package cc.axyz.obrolio.utils

/**
 * Battery level in percent and whether the device is charging.
 */
data class BatteryStatus(val level: Int, val isCharging: Boolean)
