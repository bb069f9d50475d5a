/*
 * Builds a JSON snapshot of device state and returns it as a StringValue for an MCP tool call. The
 * snapshot holds media volume and screen brightness as percentages, the app's night-mode setting,
 * the active network type and the battery state. Battery data comes from BatteryManager when that
 * service exists. Otherwise it comes from the sticky battery broadcast. Network data is read from
 * ConnectivityManager, and cellular generation from TelephonyManager. Battery data that cannot be
 * read is reported as level 0 and not charging.
 */
package cc.axyz.obrolio.mcp

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.provider.Settings
import android.telephony.TelephonyManager
import androidx.appcompat.app.AppCompatDelegate
import cc.obrolio.ObroLioApplication
import cc.axyz.obrolio.mcp.board.BoardRegistry
import cc.axyz.obrolio.utils.BatteryStatus
import org.json.JSONObject
import kotlin.math.roundToInt

class DeviceStatusProvider(val board: BoardRegistry) : (PropertySet) -> McpValue {
    override fun invoke(arguments: PropertySet): McpValue {
        val statusJson = JSONObject()
        // The `!!` throws NullPointerException if the application reference yields null, so this
        // call needs a live application instance.
        val baseContext = ObroLioApplication.instance.get()!!
        val batteryService = baseContext.getSystemService(Context.BATTERY_SERVICE) as BatteryManager?
        val batteryStatus = if (batteryService != null) {
            val level = batteryService.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            val isCharging = batteryService.isCharging
            BatteryStatus(level, isCharging)
        } else {
            // 备用方法
            val intentFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            // With a null receiver this only returns the last sticky ACTION_BATTERY_CHANGED intent
            // and registers nothing; the result can be null, which makes batteryStatus null.
            val batteryIntent = baseContext.registerReceiver(null, intentFilter)
            batteryIntent?.let {
                val level = it.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                val scale = it.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
                // Scale 0 is rejected so the ratio cannot become infinite; e.g. level 45 with
                // scale 50 gives 0.9 × 100 = 90.
                val batteryLevel = if (level != -1 && scale != -1 && scale != 0) {
                    ((level / scale.toFloat()) * 100).toInt()
                } else {
                    -1 // 无法获取电池电量
                }
                val batteryStatusValue = it.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
                // A full battery counts as charging, so a plugged-in device at 100% still reports
                // true.
                val charging = batteryStatusValue == BatteryManager.BATTERY_STATUS_CHARGING ||
                        batteryStatusValue == BatteryManager.BATTERY_STATUS_FULL
                // The -1 marker becomes null here, so the defaults applied further down take over.
                if (batteryLevel != -1) {
                    BatteryStatus(batteryLevel, charging)
                } else {
                    null // 无法获取电池电量
                }
            }
        }
        val currentbaseContext = ObroLioApplication.instance.get()!!
        val audioManager = currentbaseContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        // Integer division truncates; e.g. volume 7 of max 15 gives 700 / 15 = 46.
        val percentageVolume = (currentVolume * 100) / maxVolume
        statusJson.put("audio_volume", percentageVolume)
        val currentContext = ObroLioApplication.instance.get()!!
        val brightness = Settings.System.getInt(currentContext.contentResolver, Settings.System.SCREEN_BRIGHTNESS)
        // Treats the raw setting as a 0–255 scale and rounds; e.g. 128 gives 50.196, which rounds
        // to 50.
        val percentageBrightness = ((brightness / 255.0f) * 100).roundToInt()
        statusJson.put("screen_brightness", percentageBrightness)
        // This is the app-wide default set through AppCompatDelegate, not the system's current UI
        // mode; any other mode value is reported as "light".
        val themeMode = AppCompatDelegate.getDefaultNightMode()
        val theme = when (themeMode) {
            AppCompatDelegate.MODE_NIGHT_YES -> "dark"
            AppCompatDelegate.MODE_NIGHT_NO -> "light"
            AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.MODE_NIGHT_UNSPECIFIED -> "system"
            else -> "light"
        }
        statusJson.put("screen_theme", theme)
        val connectivityManager = baseContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val networkStatus: String
        // No active network, or no capabilities for it, both yield "Not Connected".
        val network = connectivityManager.activeNetwork
        if (network == null) {
            networkStatus = "Not Connected"
        } else {
            val capabilities = connectivityManager.getNetworkCapabilities(network)
            networkStatus = if (capabilities == null) {
                "Not Connected"
            } else {
                // WiFi is tested first, so a network with both WiFi and cellular transports
                // reports "WiFi"; other transports such as Ethernet give "Unknown".
                when {
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WiFi"
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                        val telephonyManager = baseContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                        // Reading dataNetworkType needs phone-state permission; without it a
                        // SecurityException is caught and the generic cellular label is used.
                        try {
                            when (telephonyManager.dataNetworkType) {
                                TelephonyManager.NETWORK_TYPE_NR -> "5G"
                                TelephonyManager.NETWORK_TYPE_LTE -> "4G"
                                TelephonyManager.NETWORK_TYPE_HSPA, TelephonyManager.NETWORK_TYPE_UMTS,
                                TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_HSUPA,
                                TelephonyManager.NETWORK_TYPE_HSPAP,
                                TelephonyManager.NETWORK_TYPE_EVDO_0, TelephonyManager.NETWORK_TYPE_EVDO_A,
                                TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_EHRPD -> "3G"
                                TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE,
                                TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_1xRTT,
                                TelephonyManager.NETWORK_TYPE_IDEN -> "2G"
                                else -> "Cellular (Unknown)"
                            }
                        } catch (e: SecurityException) {
                            "Cellular (Unknown)"
                        }
                    }
                    else -> "Unknown"
                }
            }
        }

        statusJson.put("network_status", networkStatus)

        // A missing battery reading looks the same as a real 0% battery that is not charging.
        val batteryLevel = batteryStatus?.level ?: 0
        val isCharging = batteryStatus?.isCharging ?: false

        statusJson.put("battery_level", batteryLevel)
        statusJson.put("battery_charging", isCharging)
        // The result is a single JSON text, e.g.
        // {"audio_volume":46,"screen_brightness":50,"screen_theme":"system","network_status":"WiFi","battery_level":90,"battery_charging":true}.
        return StringValue(statusJson.toString())
    }
}
