package com.google.common.util.concurrent

import android.content.Context
import android.graphics.Bitmap
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.preference.PreferenceManager
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.google.accompanist.pager.HorizontalPager
import com.google.accompanist.pager.PagerScope
import com.google.accompanist.pager.PagerState
import cc.obrolio.VoiceController
import cc.axyz.obrolio.rpc.PluginRpcClient
import cc.axyz.obrolio.tools.AppSingleton
import cc.axyz.obrolio.tools.FeedbackReporter
import cc.obrolio.ObroLioApplication
import java.lang.ref.WeakReference
import cc.axyz.obrolio.iot.devices.BlockingInvokeLambda
import cc.axyz.obrolio.iot.devices.CallMethodLambda
import cc.axyz.obrolio.iot.devices.RemotePlugin
import org.json.JSONObject
import schema.ParameterList
import schema.ParameterType
import schema.IotProperty
import schema.ToolDefinition
import schema.ToolParameter

/**
 * Shared entry points: app singletons and helpers that callers in several packages reach.
 */
object w_2 {
    /**
     * The voice controller singleton.
     */
    @JvmStatic
    fun voiceController(): VoiceController = VoiceController.instanceLazy.value

    /**
     * The plugin RPC client singleton.
     */
    @JvmStatic
    fun pluginRpcClient(): PluginRpcClient = PluginRpcClient.sharedInstance

    /**
     * Bytes a bitmap holds, which is what the image cache sizes entries by.
     */
    @JvmStatic
    fun bitmapByteCount(bitmap: Bitmap): Int = bitmap.allocationByteCount

    /**
     * The companion API binding, made on first use with the application held weakly.
     */
    @JvmStatic
    fun companionApi(): AppSingleton = AppSingleton.instance
        ?: AppSingleton(WeakReference(ObroLioApplication.instance.get()!!)).also { AppSingleton.instance = it }

    /**
     * A horizontal pager with one page per index, e.g. the voice-clone input tabs.
     */
    @Composable
    fun Pager(
        count: Int,
        modifier: Modifier,
        state: PagerState,
        userScrollEnabled: Boolean,
        content: @Composable PagerScope.(page: Int) -> Unit
    ) {
        HorizontalPager(count = count, modifier = modifier, state = state, userScrollEnabled = userScrollEnabled, content = content)
    }

    /**
     * Offers the saved crash trace in the feedback dialog, for the user to describe and send.
     */
    @JvmStatic
    fun offerCrashFeedback(context: Context, scope: LifecycleCoroutineScope) {
        val trace = AppState.getLastException(context)
        FeedbackReporter(context, scope).showFeedbackDialog(trace, trace, false)
    }

    /**
     * A remote plugin built from its self-description (info.json): each property is read and each
     * method called over the plugin RPC connection, by the plugin's name.
     */
    @JvmStatic
    internal fun remotePluginFromInfo(json: JSONObject): RemotePlugin {
        val plugin = RemotePlugin()
        plugin.name = json.getString("name")
        // IotPlugin's init read "thing.<name>.enabled" before the plugin had its name; read it under the plugin's own.
        ObroLioApplication.instance.get()?.let { plugin.enabled = PreferenceManager.getDefaultSharedPreferences(it).getBoolean("thing.${plugin.name}.enabled", plugin.enabled) }
        plugin.pluginId = json.optString("id", plugin.pluginId)
        plugin.title = json.optString("title", plugin.title)
        plugin.summary = json.optString("summary", plugin.summary)
        plugin.description = json.optString("description", plugin.description)
        val properties = json.optJSONObject("properties")
        properties?.keys()?.forEach { key ->
            val property = properties.getJSONObject(key)
            val type = ParameterType.valueOf(property.getString("type").uppercase())
            plugin.settings.add(IotProperty(key, property.optString("description"), type, BlockingInvokeLambda(plugin)))
        }
        val methods = json.optJSONObject("methods")
        methods?.keys()?.forEach { methodName ->
            val method = methods.getJSONObject(methodName)
            val parameters = ParameterList()
            val params = method.optJSONObject("parameters")
            params?.keys()?.forEach { name ->
                val param = params.getJSONObject(name)
                val type = ParameterType.valueOf(param.getString("type").uppercase())
                parameters.add(ToolParameter(name, param.optString("description"), type, param.optBoolean("required", true)))
            }
            plugin.methods.add(ToolDefinition(methodName, method.optString("description"), parameters, CallMethodLambda(plugin)))
        }
        return plugin
    }
}
