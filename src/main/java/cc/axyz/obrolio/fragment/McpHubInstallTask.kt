/*
 * Tracks an MCPHub install run by DownloadService, using a progress dialog that it refreshes every
 * second from the service's notification state. The checkbox summary gets the same text. After
 * polling stops, the service's mcpHubReady flag picks the outcome. On success the dialog closes.
 * On failure the dialog shows the last state and gets a confirm button. In both cases the checkbox
 * is re-enabled and checked to match the flag.
 */
package cc.axyz.obrolio.fragment

import android.app.ProgressDialog
import android.content.DialogInterface
import androidx.preference.CheckBoxPreference
import cc.obrolio.ExitDialogListener
import cc.axyz.obrolio.service.DownloadService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * MCPHub 安装进度协程：显示下载进度，结束后更新开关状态
 */
class McpHubInstallTask(private val fragment: SettingsFragment) {

    suspend fun run(scope: CoroutineScope) {
        val mcpHubPref = fragment.findPreference<CheckBoxPreference>("app_mcp_hub")
        mcpHubPref?.setSummary("正在设置...")

        // 显示进度条对话框
        val progressDialog = ProgressDialog(fragment.context).apply {
            setTitle("正在下载")
            setMessage("请稍后")
            setIndeterminate(true)
            setButton(
                DialogInterface.BUTTON_POSITIVE,
                "后台执行",
                ExitDialogListener(5)
            )
        }
        progressDialog.show()

        // 轮询下载状态，直到下载结束
        delay(200L)

        // If the scope is cancelled, delay throws, so the code after the loop does not run and the
        // preference is not reset.
        while (scope.isActive) {
            val svc = DownloadService.instance.get()
            // Polling stops as soon as the service instance is cleared or reports it is no longer
            // downloading.
            if (svc == null || !svc.isDownloading) break

            val serviceInstance = DownloadService.instance.get()
            if (serviceInstance != null) {
                val pair = serviceInstance.getNotificationState()
                if (progressDialog.isShowing) {
                    progressDialog.setTitle(pair.first)
                    progressDialog.setMessage(pair.second)
                }
                // The summary tracks the second element of the state pair even after the dialog
                // was closed through its button.
                mcpHubPref?.setSummary(pair.second)
            }
            delay(1000L)
        }

        val serviceInstance = DownloadService.instance.get()
        // A missing service instance counts as not ready. (isReady also needs the local server,
        // which left the switch unchecked after a good install; the hub's own flag is read.)
        val isReady = serviceInstance?.mcpHubReady ?: false

        if (isReady) {
            if (progressDialog.isShowing) progressDialog.dismiss()
        } else {
            // 失败：显示最终状态，按钮改为"确定"
            if (progressDialog.isShowing) {
                val state = DownloadService.instance.get()?.getNotificationState()
                if (state != null) {
                    progressDialog.setTitle(state.first)
                    progressDialog.setMessage(state.second)
                }
                // getButton can return null, so the relabel is a safe call.
                progressDialog.getButton(DialogInterface.BUTTON_POSITIVE)?.text = "确定"
            }
        }

        // 恢复 preference 文案与可用状态
        mcpHubPref?.setSummary("启动MCPHub服务，用于统一管理MCP")
        // Checked only when the hub flag is true, e.g. a missing service gives false and an
        // unchecked switch.
        mcpHubPref?.isChecked = isReady
        mcpHubPref?.isEnabled = true
    }
}
