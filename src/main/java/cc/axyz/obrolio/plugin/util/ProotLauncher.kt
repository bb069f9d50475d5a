/*
 * Runs a command inside a rootfs under proot, using libproot.so from the app's native library dir.
 * The constructor fixes proot's flags, its built-in bind mounts and a cleared environment. It also
 * creates a proot temp dir under the cache dir and gives a ProcessManager the loader and library
 * paths. run() joins the proot flags, mounts, caller mounts, env setup, caller env and command,
 * then passes them to execute with the two output handlers. stop() forwards to the same runner.
 */
package cc.axyz.obrolio.plugin.util

import android.content.Context
import cc.axyz.obrolio.utils.ProcessManager
import java.io.File

class ProotLauncher(
    context: Context,
    cmd: List<String>,
    rootfs: String,
    workDir: String = "/",
    mounts: List<String> = listOf(),
    env: List<String> = listOf(),
    private val stdoutHandler: (String) -> Unit,
    private val stderrHandler: (String) -> Unit,
) {
    private val command: List<String> = cmd
    /**
     * Always null, so execute gets no input text from here.
     */
    private val input: String? = null
    private val mounts = mounts
    private val env = env
    private val prootPath: String
    /**
     * -r points at rootfs under filesDir; for example, rootfs "alpine/rootfs" gives
     * <filesDir>/alpine/rootfs.
     */
    private val prootArgs: List<String> =
        listOf(
            "-v", "0",
            "-0",
            "--kill-on-exit",
            "-r", File(context.filesDir, rootfs).path,
            "-w", workDir,
            "-b", "/dev",
            "-b", "/proc",
            "-b", "/sys",
            "-l",
            "--sysvipc",
            "--ashmem-memfd",
            "-L",
        )
    /**
     * The /proc/stat entry always uses filesDir/alpine/rootfs, whatever rootfs was given.
     */
    private val mountArgs: List<String> =
        listOf(
            "--mount=/system",
            "--mount=/apex",
            "--mount=/sys",
            "--mount=/data",
            "--mount=/proc",
            "--mount=/dev",
            "--mount=/dev/urandom:/dev/random",
            "--mount=/proc/self/fd:/dev/fd",
            "--mount=/proc/self/fd/0:/dev/stdin",
            "--mount=/proc/self/fd/1:/dev/stdout",
            "--mount=/proc/self/fd/2:/dev/stderr",
            "--mount=/dev/null:/dev/tty0",
            "--mount=/dev/null:/proc/sys/kernel/cap_last_cap",
            "--mount=${File(context.filesDir, "alpine/rootfs").path}/proc/stat:/proc/stat",
        )
    /**
     * env -i starts from an empty environment, so only these variables and the caller's env
     * entries reach the command. Caller entries come next in the argument list and must be
     * NAME=value, since env treats its first argument without "=" as the command.
     */
    private val envVars: List<String> =
        listOf(
            "/usr/bin/env",
            "-i",
            "HOSTNAME=root",
            "SHLVL=1",
            "HOME=/root",
            "TERM=xterm",
            "TZ=Asia/Shanghai",
            "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin",
            "PWD=$workDir",
        )
    /**
     * Nullable, but init always assigns it, so the safe calls below always reach a runner.
     */
    val runner: ProcessManager?

    init {
        val tmpDir = context.cacheDir
        // This is the directory handed to proot as PROOT_TMP_DIR below.
        val prootTmpDir = File(tmpDir, "proot")
        if (!prootTmpDir.exists()) {
            prootTmpDir.mkdirs()
        }
        runner = ProcessManager(context.filesDir)
        // This lets the native library dir be found through the library search path.
        runner.putEnvironment("LD_LIBRARY_PATH", context.applicationInfo.nativeLibraryDir)
        runner.putEnvironment("PROOT_LOADER", "${context.applicationInfo.nativeLibraryDir}/libloader.so")
        runner.putEnvironment("PROOT_LOADER_32", "${context.applicationInfo.nativeLibraryDir}/libloader-m32.so")
        runner.putEnvironment("PROOT_TMP_DIR", prootTmpDir.path)
        prootPath = "${context.applicationInfo.nativeLibraryDir}/libproot.so"
    }

    fun run(): Int {
        val result =
            runner?.execute(
                prootPath,
                prootArgs + mountArgs + this.mounts + envVars + this.env + command,
                input,
                stdoutHandler,
                stderrHandler,
            )
        // -1 stands for no result from execute.
        return result ?: -1
    }

    fun stop() {
        runner?.stop()
    }
}
