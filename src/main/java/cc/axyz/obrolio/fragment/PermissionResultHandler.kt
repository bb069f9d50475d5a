/*
 * Handles the result of a permission request made for one of the settings switches, with variant
 * choosing which switch it belongs to. On denial it shows a toast and unchecks that switch. For
 * the live2d and background wake switches it also stores false in default shared preferences,
 * while the hub and local server switches are unchecked and set enabled without a stored write. On
 * grant, variant 0 sends the user to the model list when no model is set, and variant 1 starts the
 * recorder service. The remaining two start DownloadService and launch the matching install task,
 * which polls that service.
 */
package cc.axyz.obrolio.fragment

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.core.content.edit
import androidx.lifecycle.lifecycleScope
import androidx.media3.exoplayer.a_2
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceManager
import cc.obrolio.ListListener
import cc.obrolio.R
import cc.axyz.obrolio.security.DeviceConfig
import cc.axyz.obrolio.service.DownloadService
import com.google.common.util.concurrent.AppState
import com.google.common.util.concurrent.w_2
import kotlinx.coroutines.launch
import unnamed.RecorderControl

/**
 * 设置页各开关的权限申请结果处理
 */
class PermissionResultHandler(
    val fragment: SettingsFragment,
    val variant: Int              // 0=悬浮 live2d  1=后台唤醒  2=MCPHub  其他=本地服务器
) : ListListener {

    /**
     * Required by ListListener; nothing happens on these callbacks.
     */
    override fun onStart2() = Unit
    override fun onStop() = Unit

    private fun onAccepted() = Unit
    private fun onRetry() = Unit
    private fun onCancelled() = Unit
    private fun onDismissed() = Unit

    /** 权限被拒绝：提示并关闭对应开关 */
    override fun onItemsAdded(deniedPermissions: List<String>) {
        // Any variant other than 0, 1 or 2 falls into the else branch, so the local server switch
        // is the default target.
        when (variant) {
            0 -> {
                // live2d 悬浮窗权限未开启
                Toast.makeText(fragment.context, "悬浮窗权限未开启", Toast.LENGTH_SHORT).show()
                fragment.findPreference<CheckBoxPreference>("app_background_live2d")?.apply {
                    isChecked = false
                }
                // The stored value is written even when findPreference returns null, as long as a
                // context exists.
                fragment.context?.let { ctx ->
                    PreferenceManager.getDefaultSharedPreferences(ctx).edit {
                        putBoolean("app_background_live2d", false)
                    }
                }
            }

            1 -> {
                // 后台唤醒：通知权限未开启
                Toast.makeText(fragment.context, "通知权限未开启", Toast.LENGTH_SHORT).show()
                fragment.findPreference<CheckBoxPreference>("app_background_wake")?.apply {
                    isChecked = false
                }
                fragment.context?.let { ctx ->
                    PreferenceManager.getDefaultSharedPreferences(ctx).edit {
                        putBoolean("app_background_wake", false)
                    }
                }
            }

            2 -> {
                // mcphub — 通知权限未开启
                Toast.makeText(fragment.context, "通知权限未开启", Toast.LENGTH_SHORT).show()
                // Nothing is written to shared preferences here; only the view's checked and
                // enabled states change.
                fragment.findPreference<CheckBoxPreference>("app_mcp_hub")?.apply {
                    isChecked = false
                    isEnabled = true
                }
            }

            else -> {
                // local_server — 通知权限未开启
                Toast.makeText(fragment.context, "通知权限未开启", Toast.LENGTH_SHORT).show()
                fragment.findPreference<CheckBoxPreference>("app_obrolio_local_server")?.apply {
                    isChecked = false
                    isEnabled = true
                }
            }
        }
    }

    /** 权限已授予：启动对应功能 */
    override fun onItemsRemoved(grantedPermissions: List<String>) {
        when (variant) {
            // With a live2d model already set, a grant needs no further action in this branch.
            0 -> {
                // 未选择 live2d 模型时关闭开关并跳转模型列表
                if (DeviceConfig.live2dModel.isEmpty()) {
                    // The switch is turned off in both the view and stored settings before the
                    // user is sent to choose a model.
                    fragment.findPreference<CheckBoxPreference>("app_background_live2d")?.apply {
                        isChecked = false
                    }
                    fragment.context?.let { ctx ->
                        PreferenceManager.getDefaultSharedPreferences(ctx).edit {
                            putBoolean("app_background_live2d", false)
                        }
                    }

                    // The list fragment receives true under the switch's own key in its arguments.
                    val newFragment = Live2DListFragment().apply {
                        arguments = Bundle().apply {
                            putBoolean("app_background_live2d", true)
                        }
                    }
                    // Replaces the activity's whole content and records a back-stack entry, so
                    // pressing back returns to the settings screen.
                    fragment.parentFragmentManager.beginTransaction()
                        // 2130772016-19 (0x7f010030-33): navigation's default anims, as in PluginSettingsLauncher
                        .setCustomAnimations(
                            R.anim.nav_default_enter_anim, R.anim.nav_default_exit_anim,
                            R.anim.nav_default_pop_enter_anim, R.anim.nav_default_pop_exit_anim
                        )
                        .replace(android.R.id.content, newFragment, "live2d_model_list")
                        .addToBackStack("live2d_model_list")
                        .commit()

                    Toast.makeText(fragment.context, "请先安装并选择一个模型", Toast.LENGTH_SHORT).show()
                }
            }

            1 -> {
                // 启动录音服务，失败时关闭开关并上报错误
                fragment.context?.let { ctx ->
                    try {
                        // Any exception here reverts the switch and its stored value, shows a
                        // toast and saves an error report.
                        RecorderControl.startRecorderService(ctx)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Log.e("RecorderService", "启动服务失败: ${e.message}")

                        fragment.findPreference<CheckBoxPreference>("app_background_wake")?.apply {
                            isChecked = false
                        }
                        PreferenceManager.getDefaultSharedPreferences(ctx).edit {
                            putBoolean("app_background_wake", false)
                        }
                        Toast.makeText(ctx, "启动服务失败", Toast.LENGTH_SHORT).show()

                        // Reporting is wrapped on its own so that a failure while saving or
                        // offering feedback only ends in a toast.
                        try {
                            // The saved text is the exception message, a newline, then the full
                            // stack trace.
                            val errorMsg = Log.getStackTraceString(e)
                            AppState.saveException(ctx, "${e.message}\n$errorMsg")
                            w_2.offerCrashFeedback(ctx, fragment.lifecycleScope)
                        } catch (e2: Exception) {
                            e2.printStackTrace()
                            Toast.makeText(ctx, "发生未知错误: ${e2.message}", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }

            2 -> {
                // 启动 DownloadService 进行 mcphub 安装
                fragment.context?.let { ctx ->
                    if (Build.VERSION.SDK_INT >= 26) {
                        // The same intent, with no extras, goes to a different start call
                        // depending on whether the API level is at least 26.
                        a_2.s(ctx, Intent(ctx, DownloadService::class.java))
                    } else {
                        ctx.startService(Intent(ctx, DownloadService::class.java))
                    }
                    // The install task gets the launched coroutine's own scope, so its polling
                    // stops when the fragment's lifecycleScope is cancelled.
                    fragment.lifecycleScope.launch {
                        McpHubInstallTask(fragment).run(this)
                    }
                }
            }

            else -> {
                // 启动 DownloadService 进行 local_server 安装
                fragment.context?.let { ctx ->
                    if (Build.VERSION.SDK_INT >= 26) {
                        val intent = Intent(ctx, DownloadService::class.java).apply {
                            // This type extra is the only difference from the hub request, which
                            // sends none.
                            putExtra("type", "obrolio-esp32-server")
                        }
                        a_2.s(ctx, intent)
                    } else {
                        val intent = Intent(ctx, DownloadService::class.java).apply {
                            putExtra("type", "obrolio-esp32-server")
                        }
                        ctx.startService(intent)
                    }
                    // Runs in the fragment's lifecycleScope, like the hub task, and polls the
                    // service just started.
                    fragment.lifecycleScope.launch {
                        LocalServerInstallTask(fragment).run(this)
                    }
                }
            }
        }
    }
}
