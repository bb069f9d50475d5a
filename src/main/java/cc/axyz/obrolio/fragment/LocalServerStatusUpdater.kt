package cc.axyz.obrolio.fragment

import androidx.preference.CheckBoxPreference
import cc.axyz.obrolio.service.DownloadService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class LocalServerStatusUpdater(private val fragment: SettingsFragment) {

    suspend fun invoke(coroutineScope: CoroutineScope) {
        val preference = fragment.findPreference<CheckBoxPreference>("app_obrolio_local_server")
        preference?.isChecked = false
        preference?.isEnabled = false
        preference?.summary = "正在设置..."
        // Polls once a second while a download runs, copying the notification message into the
        // summary. It stops early if the scope is cancelled.
        while (coroutineScope.isActive && DownloadService.instance.get()?.isDownloading == true) {
            DownloadService.instance.get()?.getNotificationState()?.let { (_, message) ->
                preference?.summary = message
            }
            delay(1000)
        }
        // A missing service counts as not ready, so the box ends unchecked but enabled again.
        // The server's own flag, as in LocalServerInstallTask (isReady also needs MCPHub).
        val isActive = DownloadService.instance.get()?.serverReady ?: false
        preference?.summary = "启动小智本地服务器"
        preference?.isChecked = isActive
        preference?.isEnabled = true
    }
}
