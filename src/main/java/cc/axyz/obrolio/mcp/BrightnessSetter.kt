/*
 * Sets the screen brightness from a "brightness" percentage by writing the system settings, then
 * passes the level as a 0..1 fraction to the UI helper. The WRITE_SETTINGS check must pass first;
 * otherwise a coroutine on the main thread opens the settings screen and the call throws. After
 * that check, every failure is logged and swallowed, so the call returns true.
 */
package cc.axyz.obrolio.mcp

import android.provider.Settings
import android.util.Log
import cc.obrolio.MainActivity
import cc.obrolio.MainActivityUiHelper
import cc.obrolio.ObroLioApplication
import cc.axyz.obrolio.mcp.board.BoardMarkerC
import cc.axyz.obrolio.mcp.board.brightnessPermissionToast
import cc.axyz.obrolio.mcp.board.openWriteSettingsCoroutine
import cc.axyz.obrolio.utils.Utils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

class BrightnessSetter(private val labeler: BoardMarkerC): (PropertySet) -> McpValue {
    override fun invoke(properties: PropertySet): McpValue {
        val brightnessPercent = properties.getProperty("brightness").getValue<Int>()
        val context = ObroLioApplication.instance.get()!!
        val manager = Utils.extractor
        // Checked before any write: without this grant, each later putInt would fail.
        if (!Settings.System.canWrite(context)) {
            Log.e("Board", "WRITE_SETTINGS permission not granted.")
            // Fire-and-forget: the throw below runs at once, without waiting for the settings
            // screen to open.
            CoroutineScope(Dispatchers.Main).launch {
                openWriteSettingsCoroutine(context)
            }
            throw RuntimeException("WRITE_SETTINGS permission not granted.")
        }

        // Automatic brightness would override the manual value, so switch to manual first
        try {
            val brightnessMode = Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE)
            if (brightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                Settings.System.putInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
            }
        } catch (e: Settings.SettingNotFoundException) {
            Log.w("Board", "Brightness mode setting not found, proceeding with manual set.")
        } catch (e: Exception) {
            Log.e("Board", "Error accessing brightness mode", e)
        }


        // Map the 0..100 percentage onto the system's 0..255 range
        val ajustedBri = (brightnessPercent.coerceIn(0, 100) / 100.0f * 255).roundToInt()

        try {
            // Writes the clamped, rounded level: 50 gives 127.5, which rounds to 128, and 150 is
            // clamped to 100, giving 255.
            Settings.System.putInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS, ajustedBri)
            val activity = MainActivity.activityRef
            // The fraction is the rounded level over 255, so 128 gives about 0.502.
            MainActivityUiHelper.setVolumeLevel(ajustedBri / 255.0f)
        } catch (e: SecurityException) {
            Log.e("Board", "SecurityException: Cannot modify system settings. Did you grant WRITE_SETTINGS?", e)
            // The toast is launched without being awaited, and the exception is not rethrown.
            CoroutineScope(Dispatchers.Main).launch {
                brightnessPermissionToast(context)
            }
        } catch (e: Exception) {
            Log.e("Board", "Error setting screen brightness", e)
        }
        // Returned even when a caught exception stopped the write above.
        return TrueBooleanValue()
    }
}
