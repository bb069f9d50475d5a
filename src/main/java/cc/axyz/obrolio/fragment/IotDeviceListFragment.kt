/*
 * Builds the IoT plugin settings screen from two sources: the built-in tool toggles in McpServer
 * and the plugins in PluginRegistry. A "thing.store" entry opens PluginStoreFragment.
 * onCreatePreferences only sets the activity title. onStart builds a fresh PreferenceScreen
 * through addPreferences and installs it before calling super.onStart. Because of this, the list
 * is rebuilt on every start, including the return from the store, and it reflects plugins
 * installed there.
 */
package cc.axyz.obrolio.fragment

import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import cc.obrolio.R
import cc.obrolio.VoiceController
import cc.axyz.obrolio.iot.core.IotPlugin
import cc.axyz.obrolio.iot.core.PluginRegistry
import cc.axyz.obrolio.mcp.McpServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class IotDeviceListFragment : PreferenceFragmentCompat() {
    /**
     * Each category is attached to the screen before anything is added to it, because a
     * PreferenceGroup passes its PreferenceManager on to each child it receives. The order of the
     * calls here sets the display order: built-in tools, then installed plugins, then the store
     * entry.
     */
    fun addPreferences(context: Context, screen: PreferenceScreen) {
        val featurePrefs = PreferenceCategory(context).apply {
            title = "🔌 内置插件列表"
            icon = ContextCompat.getDrawable(context, R.drawable.ic_tool)
        }
        screen.addPreference(featurePrefs)

        val installedPrefs = PreferenceCategory(context).apply {
            title = "🔌 安装插件列表"
            icon = ContextCompat.getDrawable(context, R.drawable.ic_tool)
        }
        screen.addPreference(installedPrefs)

        // 插件商店入口
        val install= Preference(context).apply {
            // This key must match the check in onPreferenceTreeClick. That check is what turns
            // this plain Preference into a navigation entry.
            key = "thing.store"
            title = "🏬 插件商店"
            summary = "安装更多插件"
        }
        screen.addPreference(install)

        // 添加内置的工具
        for (n in McpServer.featureToggles) {
            val preference = CheckBoxPreference(context)
            preference.apply {
                setKey(n.key)
                title = n.name
                summary = n.description
                // The stored state is read for n.key, with n.enabled passed as the second
                // argument.
                isChecked = McpServer.getBooleanPref(n.key, n.enabled)

                // 添加到设置列表中
                featurePrefs.addPreference(preference)
                // 设置监听器
                onPreferenceChangeListener = ToolToggleListener(this@IotDeviceListFragment, n)
            }
        }

        // Each installed plugin's on/off toggle.
        PluginRegistry.forEachPlugin(ThingPreferenceCreator(context, installedPrefs, this))

        // This is a second pass over the same registry. It appends one read-only entry per method
        // and one per setting. Keys take the form "thing.<plugin>.<name>", so a method and a
        // setting with the same name in one plugin share a key.
        PluginRegistry.forEachPlugin { pluginName, thing ->
            val methods = thing.methods
            if (methods.isNotEmpty()) {
                methods.forEach { method ->
                    val property = Preference(context)
                    property.apply {
                        key = "thing.${pluginName}.${method.name}"
                        title = "${pluginName}(${method.name})"
                        summary = method.description
                    }
                    installedPrefs.addPreference(property)
                }
            }

            val properties = thing.settings
            if (properties.isNotEmpty()) {
                properties.forEach { descriptor ->
                    val property = Preference(context)
                    property.apply {
                        key = "thing.${pluginName}.${descriptor.name}"
                        // Method entries are titled "plugin(method)". Setting entries show only
                        // the plugin name, so the description in the summary is what tells them
                        // apart.
                        title = pluginName
                        summary = descriptor.description
                    }
                    installedPrefs.addPreference(property)
                }
            }
        }

        // The installed category is hidden when no plugin shows a toggle, method or property. The
        // built-in category stays even when empty.
        if (installedPrefs.preferenceCount == 0) {
            screen.removePreference(installedPrefs)
        }
    }

    /**
     * No screen is set here; the screen is created in onStart so that it is rebuilt each time the
     * fragment becomes visible.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // 设置标题
        activity?.title = "IoT插件列表"
    }

    /**
     * Only the store key is handled here; every other preference falls through to the default
     * handling. Returning true consumes the click. The back stack entry lets Back return here, and
     * onStart then rebuilds the list.
     */
    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        if (preference.key == "thing.store") {
            // 打开插件商店 Fragment，使用 iOS 风格动画并加入返回栈
            parentFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.ios_slide_in_right, R.anim.ios_slide_out_left, R.anim.ios_slide_in_left, R.anim.ios_slide_out_right)
                .replace(android.R.id.content, PluginStoreFragment(), "iot_plugin_store")
                .addToBackStack("iot_plugin_store")
                .commit()
            return true
        }
        return super.onPreferenceTreeClick(preference)
    }

    /**
     * If the fragment has no context, the rebuild is skipped. Any exception while building is
     * printed, and the previously set screen stays in place.
     */
    override fun onStart() {
        val context =this@IotDeviceListFragment.context
        if (context != null) {
            try {
                val screen = preferenceManager.createPreferenceScreen(context)
                addPreferences(context, screen)
                preferenceScreen = screen
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        super.onStart()
    }

    private suspend fun refreshDeviceList(plugin: IotPlugin, force: Boolean): Pair<Boolean, String?> {
        val pluginId = plugin.pluginId

        val result: Pair<Boolean, String?> = withContext(Dispatchers.IO) {
            try {
                plugin.applyEnabled(force)
                Pair(true, null)
            } catch (e: Exception) {
                Pair(false, e.message)
            }
        }

        // 有提示信息时在主线程显示
        result.second?.let { message ->
            withContext(Dispatchers.Main) {
                Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
            }
        }

        VoiceController.instanceLazy.value.disconnect()
        return result
    }

}
