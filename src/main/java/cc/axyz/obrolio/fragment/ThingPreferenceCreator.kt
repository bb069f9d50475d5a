/*
 * Turns each IotPlugin passed to invoke into a CheckBoxPreference keyed "thing.<name>.enabled" and
 * seeded from the plugin's title, summary and enabled flag. Because it implements (String,
 * IotPlugin) -> Unit, an instance can be passed wherever such a callback is expected.
 */
package cc.axyz.obrolio.fragment

import android.content.Context
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceCategory
import cc.axyz.obrolio.iot.core.IotPlugin

/**
 * 设备偏好设置创建器
 */
internal class ThingPreferenceCreator(
    private val context: Context,
    private val preferenceInstall: PreferenceCategory,
    private val fragment: IotDeviceListFragment // 传递给开关监听器
) : (String, IotPlugin) -> Unit { // 实现 Function2<String, IotPlugin>

    /**
     * The String argument is ignored, and only the plugin drives the result.
     */
    override fun invoke(p1: String, p2: IotPlugin) { // 实现 invoke 运算符
        val thing = p2

        // 使用 apply 初始化 Preference 对象
        val pref = CheckBoxPreference(context).apply {
            key = "thing.${thing.name}.enabled"
            title = thing.title
            summary = thing.summary
            isChecked = thing.enabled
        }

        // 如果未隐藏则添加到 PreferenceInstall 中
        if (!thing.hidden) {
            // Hidden plugins still get a preference and a listener, but it is never added to the
            // category.
            preferenceInstall.addPreference(pref)
        }

        // 设置监听器
        pref.onPreferenceChangeListener = ThingToggleListener(fragment, thing)
    }
}
