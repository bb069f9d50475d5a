/*
 * Unpacks the MCP hub container tarball with tar under proot into the app's files directory. Each
 * output callback is counted for progress notifications, error lines are added to the caller's
 * builder, and runProot's result is returned.
 */
package cc.axyz.obrolio.service

import cc.axyz.obrolio.utils.Utils
import java.io.File

internal fun DownloadService.runMcpHubExtract(tarFile: File, errorMessage: StringBuilder): Int {
  var lastUpdateTime = System.currentTimeMillis()
  var extractedFiles = 0
  // tarFile only supplies the name shown in notifications, because tar reads a fixed archive path.
  return Utils.extractor.runProot(
    this,
    listOf("tar", "-xvf", "proot/mcphub/mcphub-container.tar", "-C", "proot/mcphub"),
    listOf(File(filesDir, "proot/mcphub")),
    { _ ->
      extractedFiles++
      // Throttle progress notifications to one per second
      if (System.currentTimeMillis() - lastUpdateTime > 1000) {
        showNotification(
          "正在解压",
          "正在解压: ${tarFile.name}\n已解压 $extractedFiles 个文件",
        )
        lastUpdateTime = System.currentTimeMillis()
      }
    },
    { line -> errorMessage.append(line) },
  )
}
