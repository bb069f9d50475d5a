/*
 * Starts and stops a plugin process inside a proot Alpine root filesystem kept under the app's
 * files directory. start builds the shell command, the proot arguments and a CommandRunner
 * environment, then launches runProotLoop on the IO dispatcher. stop tears down that runner's
 * process and reader threads under its lock and cancels the job, so proot and job are the state
 * the two calls share.
 */
package cc.axyz.obrolio.plugin.util

import android.content.Context
import cc.obrolio.CommandRunner
import cc.axyz.obrolio.iot.core.IotPlugin
import cc.axyz.obrolio.iot.devices.RemotePlugin
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PluginRunner(val context: Context, val thing: IotPlugin) {
    var proot: CommandRunner? = null
    var job: Job? = null
    
    fun start() {
        // A second start while the earlier job is still active returns at once, so each runner
        // drives one loop at a time.
        if (job != null && job!!.isActive) return
        // The !! throws unless thing is a RemotePlugin; a null extraInfo or any type other than
        // standalone takes the plugin_manage.sh branch.
        val type = (thing as? RemotePlugin)!!.extraInfo?.optString("type")
        val env = arrayOf(
            "RPC_PORT=0",
            "RPC_HOST=127.0.0.1",
            "THING_PORT=0",
            "THING_HOST=127.0.0.1",
        )
        val command = if (type == "standalone") {
            arrayOf("ash", "/plugins/${thing.pluginId}/main.sh")
        } else {
            arrayOf("ash", "/sbin/plugin_manage.sh", thing.pluginId, "start")
        }
        // Every one of the 40 slots is assigned below, so the size must change with any added or
        // removed argument; -w and PWD both name the plugin's folder.
        val args: Array<String> = Array(40) { "" }
        args[0] = "-v"
        args[1] = "0"
        args[2] = "-0"
        args[3] = "--kill-on-exit"
        args[4] = "-r"
        args[5] = File(context.filesDir, "alpine/rootfs").path
        args[6] = "-w"
        args[7] = "/plugins/${thing.pluginId}"
        args[8] = "-b"
        args[9] = "/dev"
        args[10] = "-b"
        args[11] = "/proc"
        args[12] = "-b"
        args[13] = "/sys"
        args[14] = "--mount=/system"
        args[15] = "--mount=/apex"
        args[16] = "--mount=/sys"
        args[17] = "--mount=/data"
        args[18] = "--mount=/proc"
        args[19] = "--mount=/dev"
        args[20] = "--mount=/dev/urandom:/dev/random"
        args[21] = "--mount=/proc/self/fd:/dev/fd"
        args[22] = "--mount=/proc/self/fd/0:/dev/stdin"
        args[23] = "--mount=/proc/self/fd/1:/dev/stdout"
        args[24] = "--mount=/proc/self/fd/2:/dev/stderr"
        args[25] = "--mount=/dev/null:/dev/tty0"
        args[26] = "--mount=/dev/null:/proc/sys/kernel/cap_last_cap"
        args[27] = "--mount=${File(context.filesDir, "alpine/rootfs").path}/proc/stat:/proc/stat"
        args[28] = "-l"
        args[29] = "--sysvipc"
        args[30] = "--ashmem-memfd"
        args[31] = "-L"
        args[32] = "/usr/bin/env"
        args[33] = "-i"
        args[34] = "HOSTNAME=root"
        args[35] = "SHLVL=1"
        args[36] = "HOME=/root"
        args[37] = "TERM=xterm"
        args[38] = "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin"
        args[39] = "PWD=/plugins/${thing.pluginId}"
        val prootArgs = args.toList()
        
        // A new CommandRunner replaces any earlier one; its loader and temp paths come from the
        // app's native library and cache directories.
        proot = CommandRunner(context.filesDir).also {
            it.setEnv("LD_LIBRARY_PATH", context.applicationInfo.nativeLibraryDir)
            it.setEnv("PROOT_LOADER", context.applicationInfo.nativeLibraryDir + "/libloader.so")
            it.setEnv("PROOT_LOADER_32", context.applicationInfo.nativeLibraryDir + "/libloader-m32.so")
            it.setEnv("PROOT_TMP_DIR", context.cacheDir.path)
        }
        job = CoroutineScope(Dispatchers.IO).launch {
            runProotLoop(this, env, prootArgs, command)
        }
    }
    
    fun stop() {
        proot?.also {
            // The whole teardown runs under the runner's lock: running is cleared first, then the
            // process is destroyed and both reader threads are interrupted.
            synchronized(it) {
                it.running = false
                it.process?.destroy()
                it.stdoutThread?.interrupt()
                it.stderrThread?.interrupt()
                // wait for the reader threads to finish before dropping them
                try {
                    it.stdoutThread?.join()
                    it.stderrThread?.join()
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
                it.process = null
                it.stdoutThread = null
                it.stderrThread = null
            }
        }
        // Once cancelled, the job is no longer active, so a later start passes its guard and
        // builds a fresh CommandRunner.
        job?.cancel()
    }
}
