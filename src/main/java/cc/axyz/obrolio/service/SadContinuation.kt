/*
 * Unpacks the ESP32 server tarball with tar under proot into its directory under filesDir. It
 * counts output callbacks for progress notifications, adds error lines to the caller's builder and
 * returns runProot's result.
 */
package cc.axyz.obrolio.service

import cc.axyz.obrolio.utils.Utils
import java.io.File

internal fun DownloadService.runServerExtract(tarFile: File, errorMessage: StringBuilder): Int {
  var lastUpdateTime = System.currentTimeMillis()
  var extractedFiles = 0
  // The archive path is fixed, and tarFile is used only for the name in the notification text.
  return Utils.extractor.runProot(
    this,
    listOf(
      "tar",
      "-xvf",
      "proot/obrolio-esp32-server/obrolio-esp32-server.tar",
      "-C",
      "proot/obrolio-esp32-server",
    ),
    listOf(File(filesDir, "proot/obrolio-esp32-server")),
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
