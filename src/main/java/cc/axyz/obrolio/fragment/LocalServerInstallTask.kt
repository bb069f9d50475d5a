/*
 * Shows a progress dialog while DownloadService installs the local server, and polls the service
 * once a second. Each poll copies the service's notification title and text into the dialog and
 * the checkbox summary. Polling ends when the scope is cancelled, the service instance is gone, or
 * it stops downloading. The service's serverReady flag then decides the result. The dialog is
 * dismissed on success, or kept with the final state on failure, and the checkbox is re-enabled
 * with its checked state set to that flag.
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
 * 本地服务器安装进度协程，结构与 McpHubInstallTask 相同，
 * 区别在于目标 preference key 为 "app_obrolio_local_server"
 */
class LocalServerInstallTask(private val fragment: SettingsFragment) {

    suspend fun run(scope: CoroutineScope) {
        val localServerPref = fragment.findPreference<CheckBoxPreference>("app_obrolio_local_server")
        // The summary is replaced while the task runs and reset to the fixed text at the end
        // whatever the outcome.
        localServerPref?.setSummary("正在设置...")

        val progressDialog = ProgressDialog(fragment.context).apply {
            setTitle("正在下载")
            setMessage("请稍后")
            setIndeterminate(true)
            setButton(
                DialogInterface.BUTTON_POSITIVE,
                "后台执行",
                ExitDialogListener(6)
            )
        }
        progressDialog.show()

        // Without this pause, a service that has not yet set isDownloading would end the loop on
        // the very first check.
        delay(200L)

        while (scope.isActive) {
            val svc = DownloadService.instance.get()
            if (svc == null || !svc.isDownloading) break

            // The instance is read again rather than reusing svc, so it is null-checked once more
            // before use.
            val serviceInstance = DownloadService.instance.get()
            if (serviceInstance != null) {
                val pair = serviceInstance.getNotificationState()
                if (progressDialog.isShowing) {
                    progressDialog.setTitle(pair.first)
                    progressDialog.setMessage(pair.second)
                }
                localServerPref?.setSummary(pair.second)
            }
            delay(1000L)
        }

        val serviceInstance = DownloadService.instance.get()
        // A null service instance after the loop means failure, leaving the switch unchecked.
        // The server's own flag: isReady also needs MCPHub, so the switch ended unchecked over a
        // running server.
        val isReady = serviceInstance?.serverReady ?: false

        if (isReady) {
            if (progressDialog.isShowing) progressDialog.dismiss()
        } else {
            // On failure the dialog, if still open, keeps showing the service's last state and its
            // button is relabelled.
            if (progressDialog.isShowing) {
                val state = DownloadService.instance.get()?.getNotificationState()
                if (state != null) {
                    progressDialog.setTitle(state.first)
                    progressDialog.setMessage(state.second)
                }
                progressDialog.getButton(DialogInterface.BUTTON_POSITIVE)?.text = "确定"
            }
        }

        localServerPref?.setSummary("启动小智本地服务器")
        // A false flag leaves the switch unchecked but enabled.
        localServerPref?.isChecked = isReady
        localServerPref?.isEnabled = true
    }
}
