/*
 * Builds the app's main settings screen from a preference XML, attaches listeners to its entries,
 * and handles taps by opening dialogs, other screens or activities. onCreatePreferences attaches
 * the listeners once. onStart refreshes checkbox states and summaries from DeviceConfig and other
 * singletons each time the screen becomes visible, and may start one coroutine that follows a
 * running download. onResume registers a shortcut broadcast receiver and onPause unregisters it,
 * so the two must stay paired. onDestroy releases the sound pool of the player that onStart
 * creates, and a companion flag keeps the hidden debug switch unlocked for every instance in the
 * process.
 */
package cc.axyz.obrolio.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.RemoteException
import android.os.Vibrator
import android.os.VibratorManager
import android.widget.ImageView
import android.widget.Toast

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.preference.CheckBoxPreference
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager


import cc.obrolio.R
import cc.obrolio.ObroLioApplication
import cc.axyz.obrolio.activity.CreateAgentActivity
import cc.axyz.obrolio.activity.ServerConfigActivity
import cc.axyz.obrolio.activity.SettingsActivity
import cc.axyz.obrolio.audio.AudioRecorder
import cc.axyz.obrolio.audio.impl.AudioEngine
import cc.axyz.obrolio.iot.core.PluginRegistry
import cc.axyz.obrolio.mcp.McpServer
import cc.axyz.obrolio.security.DeviceConfig
import cc.axyz.obrolio.service.DownloadService
import cc.axyz.obrolio.service.MyAccessibilityService
import cc.axyz.obrolio.tools.ThingNameCollector
import cc.axyz.obrolio.tools.AvatarImagePicker
import cc.axyz.obrolio.utils.AppLogger

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.zxing.EncodeHintType

import control.ServiceController
import control.shizukuConfig

import java.io.File
import java.io.FileOutputStream

import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

import qrcode.QrCodeEncoder

import sound.SoundPlayer
import sound.setSoundIds

/**
 * Besides its XML-driven entries, the screen holds per-instance state for version taps, the
 * status-update coroutine and the sound player, and passes itself to the listener and handler
 * objects it builds.
 */
class SettingsFragment() : PreferenceFragmentCompat() {
    var itemList: List<*>? = null
    /**
     * Created in onStart only while this field is null; onDestroy releases its sound pool and
     * clears its sound ids.
     */
    var soundPlayer: SoundPlayer? = null
    /**
     * Holds at most one status-update coroutine. onStart launches a new one only when this is null
     * or no longer active.
     */
    var updateJob: Job? = null
    /**
     * Counts version_info taps that come less than 500 ms after the previous tap. A slower tap
     * resets it to 0, so reaching 10 takes eleven quick taps in a row.
     */
    var tapCount: Int = 0
    var lastVersionClick: Long = 0
    /**
     * Kept so each new version-tap message cancels the one still on screen instead of queuing
     * behind it.
     */
    var toast: Toast? = null
    var itemIndex: Int = 0
    var pendingJob: Job? = null
    val logTag = "SettingsFragment"

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    // 桌面快捷方式固定完成的广播
    val shortcutReceiver = object : BroadcastReceiver() {
        // Reads nothing from the intent; any delivery of the registered action shows the same
        // message.
        override fun onReceive(context: Context?, intent: Intent?) {
            Toast.makeText(context, "快捷方式已创建", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Kept as a field rather than built inline like the other PreferenceListener objects, so this
     * one instance is the listener attached to dialog_wakeup_open.
     */
    val settingsListener = PreferenceListener(this, 4)

    // Wake words typed in the dialog_wakeup_words editor, checked by WakeWordWatcher.
    var wakeWords: List<String> = DeviceConfig.wakeWordEntries.map { it.keyword }

    /**
     * Stores the words the editor accepted and hands them to the keyword spotter. A word already
     * known keeps its tokens; a new one is spelled by its characters (the app has no pinyin table).
     */
    fun saveWakeWords(context: Context) {
        // The same array is both persisted and loaded into DeviceConfig, so the stored list and
        // the live list stay identical. Duplicate words are not filtered, and each one becomes its
        // own entry.
        val entries = JSONArray()
        for (word in wakeWords) {
            // For example, an unknown word "hi" becomes the tokens "h i", because toList splits it
            // into characters and joinToString puts a space between them.
            val tokens = DeviceConfig.wakeWordEntries.find { it.keyword == word }?.tokens ?: word.toList().joinToString(" ")
            entries.put(JSONObject().put("keyword", word).put("original_phrase", word).put("tokens", tokens))
        }
        // apply() writes in the background. The in-memory reload on the next line does not wait
        // for the write to finish.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("dialog_wakeup_words", entries.toString()).apply()
        DeviceConfig.loadWakeWords(entries)
        // Assigning a summary provider makes the preference redraw its summary, which now reflects
        // the reloaded words.
        findPreference<Preference>("dialog_wakeup_words")?.summaryProvider = PreferenceListener(this, 5)
        // When no AudioEngine exists yet, the spotter is not updated here, and the new words live
        // only in DeviceConfig and the stored preference.
        AudioEngine.instance?.setKeywords(DeviceConfig.formatWakeWords())
    }

    val permissionHandler1 = PermissionResultHandler(this, 1)
    val permissionHandler2 = PermissionResultHandler(this, 2)
    val permissionHandler3 = PermissionResultHandler(this, 3)
    val permissionHandler0 = PermissionResultHandler(this, 0)

    // Update activation summary based on saved activation code
    fun updateActivationSummary() {
        // The summary and the category visibility follow different conditions. A saved code with
        // activateOpen false shows "已注册" but leaves network_category visible, while an empty code
        // shows "未注册" and also leaves it visible.
        val prefActivate: Preference? = findPreference("app_activate")
        val summaryText = if (DeviceConfig.activateCode.isEmpty()) {
            "注册服务器密钥 (未注册) 🔒\n(当前仅限VIP版本)"
        } else {
            "注册服务器密钥 (已注册) ✅"
        }
        prefActivate?.summary = summaryText

        // 判断是否激活：有激活码且 activateOpen 为 true
        val isActivated = DeviceConfig.activateCode.isNotEmpty() && DeviceConfig.activateOpen.get()
        val networkCategory = findPreference<PreferenceCategory>("network_category")
        networkCategory?.isVisible = !isActivated
    }

    // Registers the code off the main thread; the dialog shows the outcome.
    fun activate(code: String) {
        // The cast throws if no fragment is attached under this tag. This must therefore run while
        // the dialog that onPreferenceTreeClick shows for app_activate is still attached.
        val dialog = requireActivity().supportFragmentManager.findFragmentByTag("ActivationDialogFragment") as ActivationDialogFragment
        lifecycleScope.launch(Dispatchers.IO) { ActivationSuspendLambda(code, this@SettingsFragment, dialog) }
    }

    /**
     * Every exit path re-enables the checkbox. On an unsupported version, a denied permission, an
     * exception or a failed bind, it also unchecks it and shows a toast; on success, it sets the
     * summary to "正在运行" and leaves the checked state as it is.
     */
    suspend fun toggleShizuku(preference: CheckBoxPreference) {
        // Cancelling the calling coroutine during this wait ends the method before the preference
        // is touched.
        delay(100)
        // 检查是否显式标记不支持（优先判断）
        if (ServiceController.permissionUnsupported) {
            preference.isEnabled = true
            preference.isChecked = false
            Toast.makeText(context, "当前shizuku版本不支持动态申请权限", Toast.LENGTH_SHORT).show()
            return
        }

        // 尝试检查权限（会检测旧版本的静默异常）
        var requestFailed = false
        try {
            if (ServiceController.checkPermission() != PackageManager.PERMISSION_GRANTED) {
                // 请求权限
                lateinit var permissionListener: ShizukuPermissionCallback
                val granted = try {
                    suspendCancellableCoroutine<Boolean> { continuation ->
                        permissionListener = ShizukuPermissionCallback(continuation, 0)
                        ServiceController.addPermissionListener(permissionListener)
                        try {
                            ServiceController.getShizuku().requestPermission()
                        } catch (e: RemoteException) {
                            // The wrapped exception leaves the suspension, runs the finally block,
                            // and reaches the outer catch, so a failed request takes the "not
                            // running" path.
                            throw RuntimeException(e)
                        }
                    }
                } finally {
                    // Runs once the answer arrives or the request throws, so the listener is
                    // always detached.
                    ServiceController.removePermissionListener(permissionListener)
                }

                // 用户取消或拒绝授权
                if (!granted) {
                    preference.isEnabled = true
                    preference.isChecked = false
                    Toast.makeText(context, "授权失败", Toast.LENGTH_SHORT).show()
                    return
                }
            }
        } catch (e: Exception) {
            // checkPermission() 抛出异常，说明 Shizuku 未启动
            requestFailed = true
        }

        // 如果请求权限失败，提示用户
        if (requestFailed) {
            preference.isEnabled = true
            preference.isChecked = false
            // 尝试打开Shizuku应用
            val shizukuIntent = context?.packageManager?.getLaunchIntentForPackage("moe.shizuku.privileged.api")
            if (shizukuIntent != null) {
                context?.startActivity(shizukuIntent)
                Toast.makeText(context, "Shizuku未运行，请先启动Shizuku", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(context, "Shizuku未安装，请先安装Shizuku", Toast.LENGTH_SHORT).show()
            }
            return
        }

        // 授权成功，初始化服务
        val application = ObroLioApplication.INSTANCE.get()
        // When no application instance is available, no bind is attempted, and the summary still
        // reads "正在运行".
        if (application != null){
            // The callback replaces any earlier bindCallback. The isActive check stops a second
            // callback, or one arriving after cancellation, from resuming the continuation again,
            // which would throw.
            val bindOk = suspendCancellableCoroutine<Boolean> { cont ->
                application.bindCallback = { success: Boolean, _: String ->
                    if (success) {
                        Toast.makeText(application, "服务启动成功", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(application, "服务启动失败", Toast.LENGTH_SHORT).show()
                    }
                    if (cont.isActive) cont.resume(success)
                }
                // The callback is installed before bind starts, so a result reported immediately
                // is not lost.
                ServiceController.bind(application.shizukuConfig, application.shizukuConnection)
            }
            if (!bindOk) {
                preference.isEnabled = true
                preference.isChecked = false
                Toast.makeText(context, "开启失败", Toast.LENGTH_SHORT).show()
                return
            }
            preference.summary = "正在运行"
        }else{
            preference.summary = "正在运行"
        }

        preference.isEnabled = true
    }

    /**
     * Marks the checkbox as on and its summary as "已开启" first, whatever the stored value. It then
     * copies the stored dialog_wakeup_open value into DeviceConfig.wakeupOpen and suspends until
     * audio setup returns on the IO dispatcher.
     */
    suspend fun toggleWakeupOpen(context: Context, preference: Preference) {
        restorePreference(preference, true)

        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val wakeupOpen = DeviceConfig.wakeupOpen
        wakeupOpen.set(prefs.getBoolean("dialog_wakeup_open", false))
        withContext(Dispatchers.IO) {
            AudioInitAction(context).invoke(this)
        }
    }

    /**
     * A FragmentActivity that is not destroyed is used directly. A ContextWrapper whose base is a
     * FragmentActivity uses that activity, or shows nothing if it is destroyed. Any other non-null
     * context is used as is, and null shows nothing.
     */
    fun showToast(context: Context?, message: String) {
        if (context is FragmentActivity && !context.isDestroyed) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        } else {
            if (context is ContextWrapper && context.baseContext is FragmentActivity) {
                val activity = context.baseContext as FragmentActivity
                if (!activity.isDestroyed) {
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
                }
                return
            }
            if (context != null) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Runs on the main dispatcher because it changes preference UI. A preference that is not a
     * CheckBoxPreference only has its summary rewritten.
     */
    suspend fun restorePreference(preference: Preference, checked: Boolean) {
        withContext(Dispatchers.Main) {
            (preference as? CheckBoxPreference)?.isChecked = checked
            // 更新对应的summary显示状态
            val baseSummary = preference.summary?.toString()?.replace(Regex("""\s*\((已开启|已关闭)\)"""), "")
            preference.summary = "$baseSummary (${if (checked) "已开启" else "已关闭"})"
        }
    }

    /**
     * Inflates prefs_main and attaches each listener and summary provider once. Values that can
     * change while the screen is in the background are refreshed in onStart instead.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.prefs_main, rootKey)

        // 服务器地址与令牌输入框配置
        findPreference<EditTextPreference>("server_address")?.setOnBindEditTextListener(EditTextConfigurator(0))
        findPreference<EditTextPreference>("auth_token")?.setOnBindEditTextListener(EditTextConfigurator(1))

        // server_address 摘要与变化监听器
        findPreference<EditTextPreference>("server_address")?.apply {
            summaryProvider = androidx.media3.common.s_2(23)
            onPreferenceChangeListener = androidx.media3.common.s_2(24)
        }

        // auth_token 摘要与变化监听器
        findPreference<EditTextPreference>("auth_token")?.apply {
            summaryProvider = androidx.media3.common.s_2(25)
            onPreferenceChangeListener = androidx.media3.common.s_2(26)
        }

        // Bind app_title summary provider
        findPreference<EditTextPreference>("app_title")?.apply {
            summaryProvider = androidx.media3.common.s_2(27)
        }


        // 连续对话开关变化监听器
        findPreference<CheckBoxPreference>("dialog_continue")?.onPreferenceChangeListener = androidx.media3.common.s_2(28)

        // 全双工开关变化监听器
        findPreference<CheckBoxPreference>("dialog_full_duplex")?.onPreferenceChangeListener = androidx.media3.common.s_2(29)

        // The Live2D switches are disabled only when no ABI mentions arm64 and at least one
        // mentions armeabi. For example, [armeabi-v7a, armeabi] disables them, while [x86_64]
        // leaves them as they are.
        if (!Build.SUPPORTED_ABIS.any { it.contains("arm64") }) {
            for (abi in Build.SUPPORTED_ABIS) if (abi.contains("armeabi")) {
                findPreference<CheckBoxPreference>("app_live2d")?.summary = "在应用主界面显示动态虚拟形象 (设备不支持)"
                findPreference<CheckBoxPreference>("app_live2d")?.isEnabled = false
                findPreference<CheckBoxPreference>("app_live2d")?.isChecked = false
                findPreference<CheckBoxPreference>("app_background_live2d")?.summary = "在后台显示动态虚拟形象 (设备不支持)"
                findPreference<CheckBoxPreference>("app_background_live2d")?.isEnabled = false
                findPreference<CheckBoxPreference>("app_background_live2d")?.isChecked = false
                break
            }
        }

        // 后台常亮开关变化监听器
        findPreference<CheckBoxPreference>("app_background_wake")?.let { pref ->
            pref.onPreferenceChangeListener = PreferenceChangeListener(this, pref, 3)
        }
        
        // Live2D开关变化监听器
        findPreference<CheckBoxPreference>("app_background_live2d")?.let { pref ->
            pref.onPreferenceChangeListener = PreferenceListener(this, 10)
        }
        // 唤醒总开关变化监听器
        findPreference<CheckBoxPreference>("dialog_wakeup_open")?.onPreferenceChangeListener = settingsListener

        // 唤醒通知开关变化监听器
        findPreference<CheckBoxPreference>("dialog_wakeup_notify")?.let { pref ->
            pref.onPreferenceChangeListener = PreferenceChangeListener(this, pref, 4)
        }
        // 初始化唤醒提示音状态显示
        findPreference<CheckBoxPreference>("dialog_wakeup_sound")?.let { pref ->
            val isEnabled = DeviceConfig.wakeupSound.get()
            val index = DeviceConfig.wakeupSoundIndex
            // The stored index is zero-based, so index 0 is shown as "提示音1".
            pref.summary = if (isEnabled) "已选择: 提示音" + (index+1) else "唤醒时播放声音 (已关闭)"
            pref.onPreferenceChangeListener = PreferenceChangeListener(this, pref, 0)
        }

        // 唤醒震动开关变化监听器
        val hasVibrator = context?.let {
            val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (it.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
            } else {
                it.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }
            vibrator.hasVibrator()
        }
        // Without a vibrator, the switch is disabled and unchecked and gets no change listener.
        if (hasVibrator == false) {
            findPreference<CheckBoxPreference>("dialog_wakeup_vibrate")?.isEnabled = false
            findPreference<CheckBoxPreference>("dialog_wakeup_vibrate")?.isChecked = false
            findPreference<CheckBoxPreference>("dialog_wakeup_vibrate")?.summary = "唤醒时触发设备震动 (设备不支持)"
        } else {
            findPreference<CheckBoxPreference>("dialog_wakeup_vibrate")?.apply {
                summary = if (DeviceConfig.wakeupVibrate.get()) {
                    "唤醒时触发设备震动 (已开启)"
                } else {
                    "唤醒时触发设备震动 (已关闭)"
                }

                onPreferenceChangeListener = PreferenceChangeListener(this@apply, this@SettingsFragment)
            }
        }
        
        // 调试模式开关变化监听器
        findPreference<CheckBoxPreference>("debug_mode")?.onPreferenceChangeListener = PreferenceListener(this, 6)

        findPreference<CheckBoxPreference>("app_shizuku")?.apply {
            val application = ObroLioApplication.INSTANCE.get()
            // The summary and the checked state both depend only on whether the application
            // currently holds a userService.
            summary = if (application?.userService != null) {
                "正在运行"
            } else {
                "使用Shizuku服务进行设备控制，无需root权限"
            }
            val application2 = ObroLioApplication.INSTANCE.get()
            isChecked = application2 != null && application2.userService != null
        }
        findPreference<CheckBoxPreference>("app_shizuku")?.let { pref ->
            pref.onPreferenceChangeListener = PreferenceChangeListener(this, pref, 2)
        }
        findPreference<CheckBoxPreference>("app_button_wake")?.let { pref ->
            pref.setOnPreferenceChangeListener { _, newValue -> onButtonWakeChange(pref, newValue) }
        }

        // MCP Hub 与本地服务器开关监听器
        findPreference<CheckBoxPreference>("app_mcp_hub")?.onPreferenceChangeListener = PreferenceListener(this, 7)
        findPreference<CheckBoxPreference>("app_obrolio_local_server")?.onPreferenceChangeListener = PreferenceListener(this, 8)

        // Activation server (注册服务器密钥) handlers
        findPreference<CheckBoxPreference>("app_activate_open")?.onPreferenceChangeListener = PreferenceListener(this, 9)

        // 唤醒语设置摘要提供者
        findPreference<Preference>("dialog_wakeup_words")?.summaryProvider = PreferenceListener(this, 5)
        
        // 设备MAC地址点击复制
        findPreference<Preference>("device_mac")?.apply {
            // Summaries show the identifiers from DeviceConfig, and isCopyingEnabled lets the user
            // long-press to copy them.
            summary = DeviceConfig.deviceMac
            isCopyingEnabled = true
            onPreferenceClickListener = PreferenceListener(this@SettingsFragment, 11)
        }
        // UUID 点击复制
        findPreference<Preference>("device_uuid")?.apply {
            summary = DeviceConfig.deviceUuid
            isCopyingEnabled = true
            onPreferenceClickListener = PreferenceListener(this@SettingsFragment, 0)
        }

        // 版本信息
        findPreference<Preference>("version_info")?.apply {
            // The version text is fixed here rather than read from the package info.
            summary = "3.0.0.2"
        }

        // 控制台
        findPreference<Preference>("server_console")?.onPreferenceClickListener = PreferenceListener(this, 1)
        // 快捷方式
        findPreference<Preference>("app_shortcut")?.onPreferenceClickListener = PreferenceListener(this, 2)
        
        // 唤醒语相关
        findPreference<Preference>("dialog_wakeup_words")?.onPreferenceClickListener = PreferenceListener(this, 3)
        
        // 初始化调试模式开关的可见性
        findPreference<CheckBoxPreference>("debug_mode")?.let { debugMode ->
            debugMode.isVisible = debugModeUnlocked
            debugMode.isChecked = debugModeUnlocked
            
            // 显示rpc、插件和audio端口
            val rpcPort = cc.axyz.obrolio.rpc.LazyHolder.instance.boundPort
            val pluginPort = com.google.common.util.concurrent.w_2.pluginRpcClient().counter
            // -1 is shown when the recorder has no socket.
            val audioPort = AudioRecorder.instance.socket?.localPort ?: -1
            debugMode.summary = "RPC Port: $rpcPort\nPlugin Port: $pluginPort\nAudio Port: $audioPort"
        }
    }

    /**
     * Shows content as a 300 by 300 pixel QR code in a dialog. The UTF-8 hint lets non-ASCII text
     * be encoded, and nothing is shown while the fragment has no context.
     */
    fun showQrCode(title: String, content: String) {
        context?.let { context ->
            val imageView = ImageView(context)
            val encoder = QrCodeEncoder(content)
            encoder.hints.put(EncodeHintType.CHARACTER_SET, "UTF-8")
            encoder.width = 300
            encoder.height = 300
            imageView.scaleType = ImageView.ScaleType.FIT_CENTER
            imageView.setImageBitmap(encoder.bitmap())
            
            val dialog = MaterialAlertDialogBuilder(context)
                .setTitle(title)
                .setView(imageView)
                .setPositiveButton(android.R.string.ok, null)
            dialog.create().show()
        }
    }

    override fun onDestroy() {
        // Releases the pool and clears the ids of the player created in onStart; the field itself
        // keeps its reference.
        soundPlayer?.let { player ->
            AppLogger.info("SoundPlayer", "release")
            player.soundPool?.release()
            player.soundPool = null
            player.soundIds.clear()
        }
        super.onDestroy()
    }

    override fun onPause() {
        // Must match the registration in onResume. Unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        context?.unregisterReceiver(shortcutReceiver)
        super.onPause()
    }

    /**
     * Returning true consumes the tap. Keys not listed here fall through to the default handling.
     */
    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        when (preference.key) {
            "version_info" -> {
                val now = System.currentTimeMillis()
                // For example, with taps 300 ms apart the count goes 0, 1, 2 and so on. The sixth
                // tap (count 5) shows "再点击5次", and the eleventh (count 10) unlocks the switch.
                if (now - lastVersionClick < 500) tapCount++ else tapCount = 0
                lastVersionClick = now
                // Once the switch is unlocked, every further quick tap only repeats the unlocked
                // toast.
                if (tapCount >= 10) {
                    if (!debugModeUnlocked) {
                        findPreference<CheckBoxPreference>("debug_mode")?.isVisible = true
                        debugModeUnlocked = true
                    }
                    toast?.cancel()
                    toast = Toast.makeText(context, "调试模式已开启", Toast.LENGTH_SHORT)
                    toast?.show()
                } else if (tapCount > 4 && !debugModeUnlocked) {
                    toast?.cancel()
                    toast = Toast.makeText(context, "再点击${10 - tapCount}次, 开启调试模式", Toast.LENGTH_SHORT)
                    toast?.show()
                }
                return true
            }

            "app_activate" -> {
                // 弹出注册密钥对话框
                val fm = requireActivity().supportFragmentManager
                val currentCode = DeviceConfig.activateCode
                val listener = SettingsFragmentHolder(this@SettingsFragment)
                val dialog = ActivationDialogFragment(currentCode, listener)
                // activate() finds this dialog by the same tag, so the two strings must stay
                // equal.
                dialog.show(fm, "ActivationDialogFragment")
                return true
            }

            "iot_mcp_list" -> {
                // 跳转到MCP服务器列表
                val intent = Intent(context, CreateAgentActivity::class.java)
                intent.putExtra("destination", "mcp_server_list")
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(intent)
                return true
            }

            "iot_agent_list" -> {
                // 检查是否已注册激活码
                val hasActivationCode = DeviceConfig.activateCode.isNotEmpty()
                if (!hasActivationCode) {
                    // 未注册，显示提示并阻止跳转
                    Toast.makeText(context, "服务器密钥未注册，请先注册", Toast.LENGTH_SHORT).show()
                    return true
                }
                // 已注册，导航到助手商店
                parentFragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.push_out_left, R.anim.push_in_left, R.anim.slide_out_right)
                    .replace(android.R.id.content, AgentStoreFragment(), "iot_agent_store")
                    .addToBackStack("iot_agent_store")
                    .commit()
                return true
            }

            "iot_device_list" -> {
                // 导航到设备列表
                parentFragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.push_out_left, R.anim.push_in_left, R.anim.slide_out_right)
                    .replace(android.R.id.content, IotDeviceListFragment(), "iot_device_list")
                    .addToBackStack("iot_device_list")
                    .commit()
                return true
            }

            "iot_add_device" -> {
                Toast.makeText(context, "功能正在开发中...", Toast.LENGTH_SHORT).show()
                return true
            }

            "app_obrolio_local_server_config" -> {
                // 跳转到服务器配置页面
                val intent = Intent(context, ServerConfigActivity::class.java)
                startActivity(intent)
                return true
            }

            "app_live2d_list" -> {
                // 导航到Live2D模型列表
                parentFragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.push_out_left, R.anim.push_in_left, R.anim.slide_out_right)
                    .replace(android.R.id.content, Live2DListFragment(), "live2d_model_list")
                    .addToBackStack("live2d_model_list")
                    .commit()
                return true
            }

            "app_live2d" -> {
                // 确保着色器文件存在，不存在时从assets拷贝
                val shaderDir = File(requireContext().filesDir, "live2d/Shaders")
                if (!shaderDir.exists()) {
                    shaderDir.mkdirs()
                    requireContext().assets.open("live2d/Shaders/FragSprite.frag").use { fragSrc ->
                        FileOutputStream(File(shaderDir, "FragSprite.frag"), false).use { fragDst -> fragSrc.copyTo(fragDst) }
                    }
                    requireContext().assets.open("live2d/Shaders/VertSprite.vert").use { vertSrc ->
                        FileOutputStream(File(shaderDir, "VertSprite.vert"), false).use { vertDst -> vertSrc.copyTo(vertDst) }
                    }
                }

                // 检查Live2D模型是否已安装
                val hasLive2DModel = DeviceConfig.live2dModel.isNotEmpty()
                if (!hasLive2DModel) {
                    // 未安装模型，跳转到Live2D列表页
                    parentFragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_right, R.anim.push_out_left, R.anim.push_in_left, R.anim.slide_out_right)
                        .replace(android.R.id.content, Live2DListFragment().apply {
                            arguments = Bundle().apply {
                                putBoolean("live2d_show_set", true)
                            }
                        }, "live2d_model_list")
                        .addToBackStack("live2d_model_list")
                        .commit()
                    Toast.makeText(context, "请先安装并选择一个模型", Toast.LENGTH_SHORT).show()
                    // Returns false while moving to the model list, so the switch is not written
                    // to DeviceConfig.
                    return false
                }
                // The main screen reads the switch from DeviceConfig (it was only stored in the pref).
                DeviceConfig.setLive2DEnabled(requireContext(), (preference as CheckBoxPreference).isChecked)
                return true
            }

            "app_background_picture" -> {
                val fragmentActivity = activity
                if (fragmentActivity != null) {
                    // The cast throws if the host activity is not a SettingsActivity.
                    val settingsActivity = fragmentActivity as SettingsActivity
                    val soundManager = BackgroundPictureSaver(fragmentActivity)
                    val screenWidth = settingsActivity.resources.displayMetrics.widthPixels
                    val screenHeight = settingsActivity.resources.displayMetrics.heightPixels
                    // The picker ratio is height over width. For example, a 1080 by 2400 screen
                    // gives 2400 / 1080 ≈ 2.22, with maxWidth 1080 and maxHeight 2400.
                    settingsActivity.avatarPicker.aspectRatio = screenHeight.toFloat() / screenWidth
                    settingsActivity.avatarPicker.maxWidth = screenWidth
                    settingsActivity.avatarPicker.maxHeight = screenHeight
                    AvatarImagePicker.pickImage(settingsActivity.avatarPicker, "background", soundManager)
                }
                return true
            }

        }
        return super.onPreferenceTreeClick(preference)
    }

    override fun onResume() {
        // Listens only for the app-specific action, the package name followed by
        // ".SHORTCUT_PINNED". From API 33 registration goes through a separate call, and older
        // versions register directly.
        context?.let { ctx ->
            val filter = IntentFilter(
                ctx.packageName + ".SHORTCUT_PINNED"
            )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                androidx.media3.exoplayer.a_2.r(ctx, shortcutReceiver, filter)
            } else {
                ctx.registerReceiver(shortcutReceiver, filter)
            }
        }
        super.onResume()
    }

    /**
     * Runs each time the screen becomes visible, so states changed elsewhere, such as the
     * accessibility service, Live2D model or download progress, are re-read here.
     */
    override fun onStart() {
        context?.let { ctx ->
            if (soundPlayer == null) {
                // The five raw sounds are loaded once per fragment instance, because the player is
                // created only while the field is null.
                soundPlayer = SoundPlayer(ctx).apply {
                    AppLogger.info("SoundPlayer", "initialize")
                    setSoundIds(
                        R.raw.sound_log,
                        R.raw.sound_goodbye,
                        R.raw.sound_hi,
                        R.raw.sound_wait,
                        R.raw.sound_wake
                    )
                }
            }
        }
        findPreference<CheckBoxPreference>("app_live2d")?.isChecked = DeviceConfig.live2dEnabled.get()

        // 更新Live2D模型摘要
        findPreference<Preference>("app_live2d_list")?.let { pref ->
            val live2dModel = DeviceConfig.live2dModel
            pref.summary =
                if (live2dModel.isNotEmpty()) {
                    "已选择: $live2dModel"
                } else {
                    "当前未选择模型"
                }
        }

        // 更新IoT设备列表摘要
        findPreference<Preference>("iot_device_list")?.let { pref ->
            val context = pref.context
            // A mutable counter object lets ThingNameCollector add to the same count that the
            // feature loop updates.
            val count = Ref.IntRef()
            val builder = StringBuilder("已启用插件：")
            if (context != null) {
                McpServer.featureToggles.forEach { feature ->
                    if (McpServer.getBooleanPref(feature.key, feature.enabled)) {
                        builder.append(feature.name).append("、")
                        count.element++
                    }
                }
                PluginRegistry.forEachPlugin(ThingNameCollector(builder, count))
            }

            // For example, two enabled toggles named A and B, with no additions from plugins, give
            // a count of 2 and the summary "已启用插件：A、B". A count of 0 shows "没有启用任何插件".
            val summary = when {
                context == null -> "没有启用任何插件"
                count.element == 0 -> "没有启用任何插件"
                else -> builder.toString().removeSuffix("、")
            }
            pref.summary = summary
        }

        // 更新后台Live2D开关状态
        findPreference<CheckBoxPreference>("app_background_live2d")?.isChecked = DeviceConfig.backgroundLive2d.get()

        // 更新无障碍服务状态
        findPreference<CheckBoxPreference>("app_button_wake")?.let { pref ->
            val isServiceActive = MyAccessibilityService.serviceActive
            pref.summary = if (isServiceActive) {
                "长按音量下键，唤醒小智 (已开启)"
            } else {
                "长按音量下键，唤醒小智（需要开启无障碍）\n(当前功能仅限VIP版本)"
            }
            // The checkbox mirrors the live service state rather than the stored preference.
            pref.isChecked = isServiceActive
        }

        // 更新激活状态摘要
        updateActivationSummary()

        // 只有在 updateJob 不存在或已不活跃时才启动新任务
        val job = updateJob
        if (job == null || !job.isActive) {
            val downloadService = DownloadService.instance.get()
            if (downloadService != null && downloadService.isDownloading
                && downloadService.downloadType == "mcpHub") {
                updateJob = lifecycleScope.launch {
                    McpHubStatusUpdater(this@SettingsFragment).invoke(this)
                }
            }
        }

        val job2 = updateJob
        if (job2 == null || !job2.isActive) {
            val downloadService = DownloadService.instance.get()
            if (downloadService != null && downloadService.isDownloading
                && downloadService.downloadType == "obrolio-esp32-server") {
                updateJob = lifecycleScope.launch {
                    LocalServerStatusUpdater(this@SettingsFragment).invoke(this)
                }
            }
        }
        
        super.onStart()
    }

    /**
     * Volume-key wake runs in the accessibility service, which only the system settings can switch.
     */
    private fun onButtonWakeChange(target: CheckBoxPreference, newValue: Any?): Boolean {
      val checkBoxPreference: Preference = target
      val context = checkBoxPreference.context
      val intent: Intent = Intent("android.settings.ACCESSIBILITY_SETTINGS")
      intent.setFlags(268435456)
      context.startActivity(intent)
      if (newValue as Boolean) {
        Toast.makeText(checkBoxPreference.context, "请在无障碍设置中开启服务", 0).show()
      } else {
        Toast.makeText(checkBoxPreference.context, "请在无障碍设置中关闭服务", 0).show()
      }
      return true
    }

    /**
     * Lives in the companion object, so the unlock is shared by every instance and lasts until the
     * process ends.
     */
    companion object {
        // 连续点击版本号后解锁的调试模式
        var debugModeUnlocked: Boolean = false
    }

}
