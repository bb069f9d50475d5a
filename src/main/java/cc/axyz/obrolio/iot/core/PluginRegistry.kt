/*
 * Process-wide lookup of things by type and by name, through which commands are routed by their
 * name field.
 */
package cc.axyz.obrolio.iot.core

import android.util.Log
import org.json.JSONObject

object PluginRegistry {

    val pluginsByType = mutableMapOf<String, IotPlugin>()

    val pluginsByName = mutableMapOf<String, IotPlugin>()

    fun forEachPlugin(action: (String, IotPlugin) -> Unit) {
        pluginsByName.forEach { (key, value) -> action(key, value) }
    }

    fun invokeCommand(command: JSONObject) {
        val name = command.optString("name", "Unknown")
        try {
            // An unknown name does nothing, and any exception from dispatch is logged rather than
            // rethrown.
            pluginsByName[name]?.dispatch(command)
        } catch (e: Exception) {
            Log.e("ThingManager", "invoke: $name", e)
        }
    }
}
