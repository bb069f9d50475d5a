/*
 * Installs plugins and manages running ones, running plugin steps inside an Alpine rootfs through
 * proot. installPlugin shows a blocking progress dialog and hands off to preparePlugin.
 * preparePlugin downloads the archive when none is given, extracts it, passes the extracted
 * directory to authToken.installPlugin, and then initializes the environment and reads the
 * plugin's info.json according to the plugin type. Each step reports progress by rewriting the
 * dialog message. Each failure shows an alert and returns a Pair whose first element is null and
 * whose second is the message. activeInstalls holds one PluginRunner per plugin id, and startThing
 * and stopThing lock the map around every change.
 */
package cc.axyz.obrolio.plugin.util

import android.app.ProgressDialog
import android.content.Context
import cc.obrolio.CommandRunner
import cc.axyz.obrolio.adapter.model.Plugin
import cc.axyz.obrolio.adapter.model.PluginTypeHelper
import cc.axyz.obrolio.iot.core.IotPlugin
import cc.axyz.obrolio.tools.AuthTokenItem
import cc.axyz.obrolio.tools.PluginArchiveExtractor
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.common.util.concurrent.w_2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File

object PluginInstaller {
    /**
     * Keyed by plugin id, with insertion order kept. startThing and stopThing synchronize on this
     * map, so a start and a stop for the same id cannot interleave.
     */
    @JvmField
    val activeInstalls = LinkedHashMap<String, PluginRunner>()

    // Runs proot with the Alpine rootfs and returns the collected output
    fun runProot(context: Context, prootArgs: List<String>, progressDialog: ProgressDialog, prootCwd: String): String {
        val output = StringBuilder()
        val files = context.filesDir
        // "/usr/bin/env -i" clears the inherited environment, so the command in prootArgs sees
        // only the variables listed here. PWD is set to prootCwd to match "-w".
        val baseArgs = listOf("-v", "0", "-0", "--kill-on-exit", "-r", File(files, "alpine/rootfs").path, "-w", prootCwd, "-b", "/dev", "-b", "/proc", "-b", "/sys", "--mount=/system", "--mount=/apex", "--mount=/sys", "--mount=/data", "--mount=/proc", "--mount=/dev", "--mount=/dev/urandom:/dev/random", "--mount=/proc/self/fd:/dev/fd", "--mount=/proc/self/fd/0:/dev/stdin", "--mount=/proc/self/fd/1:/dev/stdout", "--mount=/proc/self/fd/2:/dev/stderr", "--mount=/dev/null:/dev/tty0", "--mount=/dev/null:/proc/sys/kernel/cap_last_cap", "--mount=" + File(files, "alpine/rootfs").path + "/proc/stat:/proc/stat", "-l", "--sysvipc", "--ashmem-memfd", "-L", "/usr/bin/env", "-i", "HOSTNAME=root", "SHLVL=1", "HOME=/root", "TERM=xterm", "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin", "PWD=$prootCwd")
        val runner = CommandRunner(files)
        // These variables are set on the runner for the proot process itself, outside the guest
        // environment that env -i clears. The loader paths and the proot binary path all come from
        // the app's native library directory.
        runner.setEnv("LD_LIBRARY_PATH", context.applicationInfo.nativeLibraryDir)
        runner.setEnv("PROOT_LOADER", context.applicationInfo.nativeLibraryDir + "/libloader.so")
        runner.setEnv("PROOT_LOADER_32", context.applicationInfo.nativeLibraryDir + "/libloader-m32.so")
        runner.setEnv("PROOT_TMP_DIR", context.cacheDir.path)
        // prootArgs is appended after the env assignments, so it becomes the command that env
        // runs. For example, listOf("sh", "-c", "ls") with prootCwd "/root" ends the argument list
        // with PWD=/root sh -c ls.
        runner.runProcess(context.applicationInfo.nativeLibraryDir + "/libproot.so", baseArgs + prootArgs, OutputLineHandler(progressDialog), LineAppender(output), true)
        return output.toString()
    }

    /**
     * Shows a non-cancelable alert whose single OK button has no listener, so the button only
     * closes it. The failure paths below use it.
     */
    fun showErrorDialog(context: Context, plugin: Plugin, message: String?) {
        val builder = MaterialAlertDialogBuilder(context)
        builder.setTitle("⚠️插件安装: " + plugin.title)
        builder.setMessage("插件安装失败: $message")
        builder.setCancelable(false)
        builder.setPositiveButton("确定", null)
        builder.show()
    }

    /**
     * A second call with an id that is already present does nothing, so at most one runner exists
     * per id. The runner is both created and started while the lock is held.
     */
    fun startThing(context: Context, thing: IotPlugin) {
        synchronized(activeInstalls) {
            if (!activeInstalls.containsKey(thing.pluginId)) {
                activeInstalls[thing.pluginId] = PluginRunner(context, thing)
                activeInstalls[thing.pluginId]?.start()
            }
        }
    }

    /**
     * Stops the runner under the lock, then drops it. An unknown id is a no-op, because ?. skips
     * stop and removing a missing key changes nothing.
     */
    fun stopThing(id: String) {
        synchronized(activeInstalls) {
            activeInstalls[id]?.stop()
            activeInstalls.remove(id)
        }
    }

    /**
     * Runs the init action on the IO dispatcher, then judges success only from its stderr capture
     * file. On failure it shows an alert and returns false.
     */
    suspend fun verifyInit(context: Context, plugin: Plugin, dialog: ProgressDialog): Boolean {
        withContext(Dispatchers.IO) {
            PluginInitAction(context, dialog)()
        }
        // The init script leaves an (empty on success) stderr capture behind
        val errFile = File(context.filesDir, "alpine/rootfs/root/.plugin_init.stderr")
        // A missing capture file is reported with a generic message rather than with file
        // contents.
        if (!errFile.exists()) {
            showErrorDialog(context, plugin, "程序执行异常")
            return false
        }
        val errorText = errFile.readText()
        if (errorText.isNotEmpty()) {
            showErrorDialog(context, plugin, errorText)
            return false
        }
        return true
    }

    /**
     * The dialog is shown before any work and dismissed in finally, so it closes whether
     * preparePlugin returns or throws.
     */
    suspend fun installPlugin(context: Context, plugin: Plugin, archive: File?): Pair<Plugin?, String?> {
        val dialog = ProgressDialog(context)
        dialog.setTitle("正在安装：" + plugin.title)
        dialog.setMessage("请稍候...")
        dialog.setCancelable(false)
        dialog.show()
        return try {
            preparePlugin(context, plugin, dialog, archive)
        } finally {
            dialog.dismiss()
        }
    }

    /**
     * Returns (plugin, null) on success and (null, message) on failure. The failure alert has
     * already been shown by the time the Pair is returned.
     */
    suspend fun preparePlugin(context: Context, plugin: Plugin, dialog: ProgressDialog, archive: File?): Pair<Plugin?, String?> {
        val authToken = AuthTokenItem.pluginManager
        var pluginId = plugin
        // A given archive is used as is. Otherwise the archive is downloaded, and a null first
        // element from the download aborts with its message.
        val archive2 = if (archive == null) {
            dialog.setMessage("正在下载插件资源...")
            val download = authToken.downloadPlugin(context, pluginId, DialogMessageSetter(dialog))
            if (download.first == null) {
                showErrorDialog(context, pluginId, download.second)
                return Pair(null, download.second)
            }
            download.first!!
        } else {
            archive
        }
        dialog.setMessage("正在解压插件资源...")
        // Extraction runs on the IO dispatcher, while the dialog updates stay on the caller's
        // context.
        val extracted = withContext(Dispatchers.IO) {
            PluginArchiveExtractor(archive2, context, pluginId).extract()
        }
        if (extracted.first == null) {
            showErrorDialog(context, pluginId, extracted.second)
            return Pair(null, extracted.second)
        } else {
            dialog.setMessage("正在检查插件资源...")
            val extractedDir = extracted.first!!
            // The plugin returned here, not the one passed in, is used for all later steps.
            val installed = authToken.installPlugin(context, pluginId, extractedDir, ProgressMessageSetter(dialog))
            if (installed.first == null) {
                showErrorDialog(context, pluginId, installed.second)
                return Pair(null, installed.second)
            } else {
                val pluginId2 = installed.first!!
                // Live2D plugins skip every proot step and finish right after installation.
                if (PluginTypeHelper.isLive2D(pluginId2.type)) {
                    return Pair(pluginId2, null)
                } else {
                    var pluginId3: Plugin = pluginId2
                    // Every non-standalone type takes this branch, and both of its outcomes
                    // return. So the code after this if runs only for standalone plugins.
                    if (pluginId3.type != "standalone") {
                        dialog.setMessage("正在初始化插件系统...")
                        // On failure, verifyInit has already shown the detailed alert, and the
                        // message returned here is the generic one.
                        val initOk = verifyInit(context, pluginId3, dialog)
                        return if (!initOk) {
                            Pair(null, "插件系统初始化失败")
                        } else {
                            dialog.setMessage("正在安装插件环境...")
                            withContext(Dispatchers.IO) {
                                // The outcome of the init action is not checked here. A problem
                                // surfaces only if the following info step finds no usable
                                // info.json.
                                PluginManageAction(context, pluginId3, "init", dialog)()
                            }
                            dialog.setMessage("正在获取插件信息...")
                            val infoLoaded = loadPluginInfo(context, pluginId3, dialog)
                            if (!infoLoaded.first) {
                                Pair(null, infoLoaded.second)
                            } else {
                                Pair(pluginId3, null)
                            }
                        }
                    }
                    
                    // Standalone plugins skip the init steps and obtain info.json through
                    // PluginInfoAction instead of the manage action.
                    dialog.setMessage("正在获取插件信息...")
                    val infoLoaded = fetchPluginInfo(context, pluginId3, dialog)
                    return if (!infoLoaded.first) {
                        Pair(null, infoLoaded.second)
                    } else {
                        Pair(pluginId3, null)
                    }
                }
            }
        }
    }

    /**
     * Succeeds only when the start info command leaves a non-empty, parseable info.json under this
     * plugin's id.
     */
    suspend fun loadPluginInfo(context: Context, plugin: Plugin, dialog: ProgressDialog): Pair<Boolean, String?> {
        val infoFile = File(context.filesDir, "alpine/rootfs/plugins/${plugin.id}/info.json")
        // Deleting the file first means a file left over from an earlier run cannot count as
        // success.
        infoFile.delete()
        withContext(Dispatchers.IO) {
            PluginManageAction(context, plugin, "start info", dialog)()
        }
        val stderrFile = File(context.filesDir, "alpine/rootfs/root/.plugin_manage.stderr")
        // A missing stderr capture counts as no error text. For example, a capture of "x" with no
        // info.json yields the message 插件信息获取失败: x.
        val errorText = if (stderrFile.exists()) stderrFile.readText() else ""
        if (!infoFile.exists()) {
            val msg = if (errorText.isNotEmpty()) "插件信息获取失败: $errorText" else "插件信息获取失败"
            showErrorDialog(context, plugin, msg)
            return Pair(false, msg)
        }
        if (infoFile.readText().isEmpty()) {
            val msg = if (errorText.isNotEmpty()) "插件信息为空: $errorText" else "插件信息为空"
            showErrorDialog(context, plugin, msg)
            return Pair(false, msg)
        }
        return try {
            // A JSON parse error or an exception from w_2.remotePluginFromInfo is turned into a failure result
            // instead of being thrown.
            w_2.remotePluginFromInfo(JSONObject(infoFile.readText()))
            // The parsed result is discarded; only whether parsing succeeded matters.
            Pair(true, null)
        } catch (e: Exception) {
            val msg = "插件信息获取失败, 解析错误: ${e.message}"
            showErrorDialog(context, plugin, msg)
            Pair(false, msg)
        }
    }

    /**
     * Applies the same checks as loadPluginInfo, but the error text is the string returned by
     * PluginInfoAction rather than the contents of a stderr file.
     */
    suspend fun fetchPluginInfo(context: Context, plugin: Plugin, dialog: ProgressDialog): Pair<Boolean, String?> {
        val infoFile = File(context.filesDir, "alpine/rootfs/plugins/${plugin.id}/info.json")
        infoFile.delete()
        val errorText = withContext(Dispatchers.IO) {
            PluginInfoAction(context, plugin, dialog)()
        }
        if (!infoFile.exists()) {
            val msg = if (errorText.isNotEmpty()) "插件信息获取失败: $errorText" else "插件信息获取失败"
            showErrorDialog(context, plugin, msg)
            return Pair(false, msg)
        }
        if (infoFile.readText().isEmpty()) {
            val msg = if (errorText.isNotEmpty()) "插件信息为空: $errorText" else "插件信息为空"
            showErrorDialog(context, plugin, msg)
            return Pair(false, msg)
        }
        return try {
            // As in loadPluginInfo, parsing serves only as a validity check, and any exception
            // becomes a failure result.
            w_2.remotePluginFromInfo(JSONObject(infoFile.readText()))
            Pair(true, null)
        } catch (e: Exception) {
            val msg = "插件信息获取失败, 解析错误: ${e.message}"
            showErrorDialog(context, plugin, msg)
            Pair(false, msg)
        }
    }
}
