/*
 * Unpacks a downloaded plugin archive into the cache and returns the folder with null on success,
 * or null with a message on failure. Zip files are unpacked in-process into a per-plugin folder,
 * while .tar.gz files go through the system tar binary, run in a shared folder that is wiped
 * first.
 */
package cc.axyz.obrolio.tools

import android.content.Context
import cc.obrolio.CommandRunner
import cc.axyz.obrolio.adapter.model.Plugin
import cc.axyz.obrolio.utils.Utils
import java.io.File

class PluginArchiveExtractor(
    private val file: File,
    private val context: Context,
    private val plugin: Plugin,
) {
    fun extract(): Pair<File?, String?> =
        when {
            // Any other suffix, .tar.gz included, falls to the else branch.
            file.path.endsWith(".zip") -> {
                val pluginTempDir =
                    File(context.cacheDir, "plugins/temp/${plugin.id}")
                pluginTempDir.mkdirs()
                try {
                    Utils.extractor.unzipFile(file.path, pluginTempDir.path)
                    // The archive is deleted only after a successful unzip, and it stays on disk
                    // when an exception is thrown.
                    file.delete()
                    Pair(pluginTempDir, null)
                } catch (e: Exception) {
                    Pair(
                        null,
                        "插件解压失败: ${e.message}",
                    )
                }
            }
            else -> {
                val pluginTempDir =
                    File(context.cacheDir, "plugins/temp")
                if (pluginTempDir.exists()) {
                    pluginTempDir.deleteRecursively()
                }
                pluginTempDir.mkdirs()
                if (file.path.endsWith(".tar.gz")) {
                    pluginTempDir.mkdirs()
                    val result =
                        CommandRunner(pluginTempDir).execute(
                            "/system/bin/tar",
                            listOf("-xzf", file.path),
                        )
                    // Unlike the zip path, the archive is deleted whatever tar's exit code is.
                    file.delete()
                    // A null exit code also counts as failure.
                    if (result.exitCode == null || result.exitCode != 0) {
                        Pair(
                            null,
                            "插件解压失败: ${result.stdout} ${result.stderr}",
                        )
                    } else {
                        Pair(pluginTempDir, null)
                    }
                } else {
                    Pair(
                        null,
                        "插件文件不是zip格式",
                    )
                }
            }
        }
}
