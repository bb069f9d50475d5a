/*
 * Unpacks one downloaded archive, picked by index, from the app's files directory. A ".zip" is
 * extracted in place and then deleted. For zip names starting with "alpine", the symlinks listed
 * in rootfs/links.json are recreated, busybox and the musl loader are marked executable, and
 * links.json is removed. A ".tar.gz" goes through the extractor's rootfs install and is then
 * deleted. A nonzero install status is appended to the optional text buffer and clears the shared
 * boolean ref, which nothing here sets to true.
 */
package cc.axyz.obrolio.tools

import android.content.Context
import android.system.Os
import android.util.Log
import cc.axyz.obrolio.utils.DownloadItem
import cc.axyz.obrolio.utils.Utils
import java.io.File
import java.io.FileInputStream
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray

class DownloadResourceLambda(private val context: Context,
                             private val downloadItems: List<DownloadItem>,
                             private val itemIndex: Int, private val textInfo: StringBuilder?,
                             private val res: Ref.BooleanRef
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // An itemIndex outside downloadItems throws here, before any file is touched.
        val fileItem = downloadItems[itemIndex]
        // 压缩文件路径
        val zipFile = File(context.filesDir, fileItem.fileName)
        val fileDir = context.filesDir
        if (!fileDir.exists()) {
            fileDir.mkdirs()
        }
        val absolutePath = zipFile.path
        val zipPath = zipFile.path
        if (zipPath.endsWith(".zip")) {
            val path = fileDir.path
            Utils.getExtractor().unzipFile(zipFile.getPath(), fileDir.getPath())
            if (zipFile.name.startsWith("alpine")) {
                val rootfsDir = File(File(context.filesDir, "alpine"), "rootfs")
                val linksMetaFile = File(rootfsDir, "links.json")
                if (linksMetaFile.exists()) {
                    val linksJson = FileInputStream(linksMetaFile).use {
                        stream -> JSONArray(String(stream.readBytes(), Charsets.UTF_8))
                    }
                    for (i in 0..<linksJson.length()) {
                        val obj = linksJson.getJSONObject(i)
                        val path = obj.getString("path")
                        val target = obj.getString("target")
                        val linkType = obj.getString("type")
                        if (linkType == "symlink") {
                            val linkInRootfs = File(rootfsDir, path)
                            // Absolute targets resolve under rootfsDir and relative ones against
                            // the link's folder, so link "usr/bin/sh" with target
                            // "../../bin/busybox" resolves to rootfsDir/bin/busybox. Only this
                            // resolved path is checked, while the raw target string is what gets
                            // linked.
                            val targetInRootfs = if (target.startsWith("/")) File(rootfsDir, target) else File(linkInRootfs.getParentFile(), target)
                            // Entries that escape rootfsDir, or whose target does not exist yet,
                            // are logged and skipped, so a link pointing at another link must come
                            // after it in links.json.
                            if (!isInside(rootfsDir, linkInRootfs) || !isInside(rootfsDir, targetInRootfs)) {
                                Log.e("Utils", "dealRootfs: link outside rootfs: " + path)
                            } else if (!targetInRootfs.exists()) {
                                Log.e("Utils", "dealRootfs: oldPath not exists: " + targetInRootfs.getPath())
                            } else {
                                val parent = linkInRootfs.getParentFile()
                                if (parent != null) {
                                    parent.mkdirs()
                                }
                                // Errors such as an already existing link are swallowed so that
                                // the remaining entries still run.
                                try {
                                    Os.symlink(target, linkInRootfs.getPath())
                                    linkInRootfs.getPath()
                                } catch (_: Exception) {
                                }
                            }
                        }
                    }
                    File(rootfsDir, "bin/busybox").setExecutable(true)
                    File(rootfsDir, "lib/ld-musl-aarch64.so.1").setExecutable(true)
                    linksMetaFile.delete()
                }
            }
            zipFile.delete()
            zipFile.getPath()
        }
        if (zipFile.getPath().endsWith(".tar.gz")) {
            zipFile.getPath()
            fileDir.getPath()
            val installRootfs = Utils.getExtractor().installRootfs(zipFile, fileDir)
            // first holds the extractor's status, and anything other than 0 counts as failure.
            if (installRootfs.first.toInt() != 0) {
                Log.w("ResourceCheck", "解压失败：" + installRootfs.second)
                textInfo?.append("解压失败：" + installRootfs.second)
                res.element = false
            }
            zipFile.delete()
            zipFile.getPath()
        }
    }

    /**
     * Both paths are made absolute and normalized, so ".." segments collapse before the check.
     * Path.startsWith compares whole name elements, so "rootfs2" is not inside "rootfs". Symlinks
     * are not followed.
     */
    private fun isInside(base: File, file: File): Boolean {
        val basePath = base.absoluteFile.toPath().normalize()
        return file.absoluteFile.toPath().normalize().startsWith(basePath)
    }
}
