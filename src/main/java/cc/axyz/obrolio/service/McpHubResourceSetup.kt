/*
 * Syncs the MCP Hub plugin resources, merges new downloads with the saved download list, unpacks
 * the archives into proot/mcphub and then turns the hub on. Everything runs in one suspend call:
 * the sync with progress notifications, saving the merged list, extracting base archives, then
 * service.extractMcpHub, then patch archives, and finally starting the background jobs. A failed
 * sync or extraction posts a notification and returns early, so the preference,
 * DeviceConfig.mcpHubEnabled and mcpHubReady stay unchanged. Hub state is shared through the
 * McpSettings job fields and DeviceConfig.
 */
package cc.axyz.obrolio.service

import android.widget.Toast
import androidx.preference.PreferenceManager
import cc.obrolio.ObroLioApplication
import cc.axyz.obrolio.security.DeviceConfig
import cc.axyz.obrolio.tools.PluginResourceSync
import cc.axyz.obrolio.tools.mcp.McpHubMonitorTask
import cc.axyz.obrolio.tools.mcp.McpHubRunner
import cc.axyz.obrolio.tools.mcp.McpSettings
import cc.axyz.obrolio.utils.DownloadItem
import cc.axyz.obrolio.utils.Utils
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 封装 DownloadService 中 MCP Hub 资源下载、解压与启用的处理逻辑 */
internal object McpHubResourceSetup {
	suspend fun run(service: DownloadService) {
		val sb                  = StringBuilder()
		val downloadItemList    = ArrayList<DownloadItem>()
		var lastUpdateMcpTime = 0L
		service.showNotification("正在检查资源", "正在检查MCP Hub的资源...")
		lastUpdateMcpTime = System.currentTimeMillis()
		val mcpHubPluginList = listOf(Pair("mcp_hub", true), Pair("mcp_hub_patch", true))
		// Progress notifications come at most once a second, counted from the reset just above.
		// The percentage is read over total, so 512 of 2048 bytes shows 25%, and an unknown total
		// of 0 shows 0%.
		val mcpHubSyncSuccess = PluginResourceSync.syncResources(service, sb, mcpHubPluginList, { item -> downloadItemList.add(item) }) { item, read, total ->
			val current = System.currentTimeMillis()
			if (current - lastUpdateMcpTime > 1000) {
				lastUpdateMcpTime = System.currentTimeMillis()
				val progress = if (total > 0) (read.toFloat() / total * 100).toInt() else 0
				service.showNotification("正在下载", "已下载: ${item.fileName} ($progress%)")
			}
		}
		if (!mcpHubSyncSuccess) {
			service.showNotification("资源检查失败", "资源检查失败: $sb")
			return
		}
		// Saved items whose files no longer exist are dropped, and new items without a file are
		// skipped. A new item replaces a saved one with the same file name but keeps the saved
		// item's place in the LinkedHashMap order.
		val savedDownloadItemList = service.loadDownloadItems("DownloadService").filter { File(service.filesDir, it.fileName).exists() }
		val combinedDownloadItemMap = LinkedHashMap<String, DownloadItem>()
		for (item in savedDownloadItemList) {
			combinedDownloadItemMap[item.fileName] = item
		}
		for (item in downloadItemList) {
			if (File(service.filesDir, item.fileName).exists()) {
				combinedDownloadItemMap[item.fileName] = item
			}
		}
		val updatedDownloadItemList = combinedDownloadItemMap.values.toList()
		service.saveDownloadItems("DownloadService", updatedDownloadItemList)
		if (updatedDownloadItemList.isNotEmpty()) {
			service.showNotification("正在解压", "正在解压MCP Hub的资源...")
			val mcpHubItems = updatedDownloadItemList.filter { "mcp_hub" in it.type }
			for (item in mcpHubItems) {
				val destinationDirectory = File(service.filesDir, "proot/mcphub")
				destinationDirectory.mkdirs()

				val sourceFileName = File(service.filesDir, item.fileName)
				service.showNotification("正在解压", "正在解压: ${item.fileName}")
				val err = StringBuilder()
				// tar runs on the IO dispatcher. A nonzero exit code ends the whole setup with the
				// collected error output, so later archives and the enable steps never run.
				val ret = withContext(Dispatchers.IO) {
					Utils.runProot(service, listOf("tar", "-xf", item.fileName, "-C", "proot/mcphub"), listOf(destinationDirectory, sourceFileName), null) { err.append(it) }
				}
				if (ret == 0) {
					// Deleting the archive after it unpacks means the next run drops it from the
					// saved list and does not extract it again.
					File(service.filesDir, item.fileName).delete()
				} else {
					service.showNotification("解压失败", "解压失败: ${item.fileName}\n$err")
					return
				}
			}
			// Patch archives are unpacked after this call into the same directory, so their files
			// overwrite those from the base archives.
			service.extractMcpHub()
			val mcpHubPatchItems = updatedDownloadItemList.filter { "mcp_hub_patch" in it.type }
			for (item in mcpHubPatchItems) {
				val destinationDirectory = File(service.filesDir, "proot/mcphub")
				destinationDirectory.mkdirs()

				val sourceFileName = File(service.filesDir, item.fileName)
				service.showNotification("正在解压", "正在解压: ${item.fileName}")
				val err = StringBuilder()
				val ret = withContext(Dispatchers.IO) {
					Utils.runProot(service, listOf("tar", "-xf", item.fileName, "-C", "proot/mcphub"), listOf(destinationDirectory, sourceFileName), null) { err.append(it) }
				}
				if (ret == 0) {
					File(service.filesDir, item.fileName).delete()
				} else {
					service.showNotification("解压失败", "解压失败: ${item.fileName}\n$err")
					return
				}
			}
		}
		val cachePath = File(service.filesDir, "DownloadService.cache")
		cachePath.delete()
		service.showNotification("资源下载完成", "MCP Hub的资源已成功更新")
		// A new runner is launched only when there is no job or the old one has finished, so
		// calling run again does not start a second hub.
		if (McpSettings.mcpHubJob == null || !McpSettings.mcpHubJob!!.isActive) {
			val application = ObroLioApplication.instance.get()!!
			// Started only once assigned: setupEnvironment waits for the plugin ports while this job is active.
			McpSettings.mcpHubJob = CoroutineScope(Dispatchers.IO).launch(start = CoroutineStart.LAZY) { McpHubRunner.run(this, application) }
			McpSettings.mcpHubJob!!.start()
		}
		// The monitor follows the same rule, but it starts at once because it does not need its
		// own job reference.
		if (McpSettings.mcpHubMonitorJob == null || !McpSettings.mcpHubMonitorJob!!.isActive) {
			val application = ObroLioApplication.instance.get()!!
			McpSettings.mcpHubMonitorJob = CoroutineScope(Dispatchers.IO).launch { McpHubMonitorTask.run(this) }
		}
		// The enabled flag is saved for later launches and also set in memory. mcpHubReady is set
		// last, only after every step has succeeded.
		val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(service)
		sharedPreferences.edit().putBoolean("app_mcp_hub", true).apply()
		DeviceConfig.mcpHubEnabled.set(true)
		Toast.makeText(service, "MCPHub 已启用", Toast.LENGTH_LONG).show()
		service.mcpHubReady = true
	}
}
