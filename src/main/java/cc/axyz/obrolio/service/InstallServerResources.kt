/*
 * Downloads and installs the server resources, then starts and enables the local server. Two
 * targets are synced through PluginResourceSync, with download progress shown in notifications.
 * The saved item list is then merged with the fresh items, and base archives are extracted with
 * tar under proot into proot/obrolio-esp32-server. After that, service.extractServer runs and
 * patch archives are extracted into the same directory. A failed sync or extraction posts a
 * notification and returns, which skips the cache cleanup, the server start and the enable flag.
 */
package cc.axyz.obrolio.service

import android.widget.Toast
import androidx.preference.PreferenceManager
import cc.obrolio.ObroLioApplication
import cc.axyz.obrolio.security.DeviceConfig
import cc.axyz.obrolio.tools.LogRingBuffer
import cc.axyz.obrolio.tools.PluginResourceSync
import cc.axyz.obrolio.tools.ServerStarter
import cc.axyz.obrolio.utils.DownloadItem
import cc.axyz.obrolio.utils.Utils
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object InstallServerResources {
  suspend fun run(service: DownloadService) {
    val error = StringBuilder()
    val freshItems = ArrayList<DownloadItem>()
    service.showNotification("正在检查资源", "正在检查小智服务器资源...")
    var lastUpdateTime = System.currentTimeMillis()
    val targets = listOf("obrolio-esp32-server" to true, "obrolio-esp32-server-patch" to true)
    // Progress notifications are throttled to at most one per second. The percentage falls back to
    // 0 when total is zero or negative; for example, current 512 of total 2048 shows 25%.
    val success = PluginResourceSync.syncResources(service, error, targets, { freshItems.add(it) }) { item, current, total ->
      val now = System.currentTimeMillis()
      if (now - lastUpdateTime > 1000) {
        lastUpdateTime = System.currentTimeMillis()
        service.showNotification("正在下载", "已下载: ${item.fileName} (${if (total > 0) (current.toFloat() / total * 100).toInt() else 0}%)")
      }
    }
    if (!success) {
      service.showNotification("资源检查失败", "资源检查失败: $error")
      return
    }
    // Merge newly detected resource items with existing resource items, ensuring local files are retained
    run {
      // Keyed by file name, so a later put replaces an earlier item with the same name.
      val allItems = mutableMapOf<String, DownloadItem>()
      val installedItems = service.loadDownloadItems("obrolio-esp32-server")
      // Installed items go in first, so fresh items win on duplicate names. Items whose file is
      // missing from filesDir are dropped, so the saved list names only files on disk.
      installedItems.filter { File(service.filesDir, it.fileName).exists() }.forEach { allItems[it.fileName] = it }
      (freshItems).filter { File(service.filesDir, it.fileName).exists() }.forEach { allItems[it.fileName] = it }
      val allDownloadItems = allItems.values.toList()
      service.saveDownloadItems("obrolio-esp32-server", allDownloadItems)
      // Check if any files need to be extracted to server directory
      if (allDownloadItems.isEmpty()) return@run
      service.showNotification("正在解压", "正在解压小智服务器资源...")
      for (downloadItem in allDownloadItems.filter { "obrolio-esp32-server" in it.type }) {
        val files = service.filesDir
        val windir = File(files, "proot/obrolio-esp32-server")
        windir.mkdirs()
        val tarFile = File(files, downloadItem.fileName)
        service.showNotification("正在解压", "正在解压: ${downloadItem.fileName}")
        val log = StringBuilder()
        val exitCode = withContext(Dispatchers.IO) {
          Utils.runProot(service, listOf("tar", "-xf", downloadItem.fileName, "-C", "proot/obrolio-esp32-server"), listOf(windir, tarFile), null) { log.append(it) }
        }
        // On success the archive is deleted to free space. Any nonzero exit code shows the tar log
        // and returns from run itself, skipping the remaining archives and the later steps.
        if (exitCode == 0) {
          tarFile.delete()
          continue
        } else {
          service.showNotification("解压失败", "解压失败: ${downloadItem.fileName}\n$log")
          return
        }
      }
      // Runs after the base archives and before the patches, so files written by the patch
      // archives land on top of this result.
      service.extractServer()
      // Extract patch archives into the same server directory
      for (downloadItem in allDownloadItems.filter { "obrolio-esp32-server-patch" in it.type }) {
        val files = service.filesDir
        val windir = File(files, "proot/obrolio-esp32-server")
        windir.mkdirs()
        val tarFile = File(files, downloadItem.fileName)
        service.showNotification("正在解压", "正在解压: ${downloadItem.fileName}")
        val log = StringBuilder()
        val exitCode = withContext(Dispatchers.IO) {
          Utils.runProot(service, listOf("tar", "-xf", downloadItem.fileName, "-C", "proot/obrolio-esp32-server"), listOf(windir, tarFile), null) { log.append(it) }
        }
        if (exitCode == 0) {
          tarFile.delete()
          continue
        } else {
          service.showNotification("解压失败", "解压失败: ${downloadItem.fileName}\n$log")
          return
        }
      }
    }
    // Clean up cache file automatically after successful installation
    val cacheFile = File(service.filesDir, "obrolio-esp32-server.cache")
    cacheFile.delete()
    service.showNotification("资源下载完成", "小智服务器已成功更新")
    // Starts the server only when no job is active, which avoids launching a second instance. The
    // new job is stored in LogRingBuffer.job for the next check.
    if (LogRingBuffer.job?.isActive != true) {
      val application = ObroLioApplication.instance.get()!!
      LogRingBuffer.job = CoroutineScope(Dispatchers.IO).launch { ServerStarter.start(this, application) }
    }
    val preferences = PreferenceManager.getDefaultSharedPreferences(service)
    val editor = preferences.edit()
    // The enable flag is persisted in preferences and mirrored in DeviceConfig.localServerEnabled
    // before the service is marked ready.
    editor.putBoolean("app_obrolio_local_server", true).apply()
    DeviceConfig.localServerEnabled.set(true)
    Toast.makeText(service, "小智服务器 已启用", Toast.LENGTH_LONG).show()
    service.serverReady = true
  }

}
