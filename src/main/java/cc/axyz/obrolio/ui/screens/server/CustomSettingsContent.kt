/*
 * Shows an editor for the server's custom configuration: a section title, a tall multiline text
 * field and a full-width Save button stacked top to bottom. The view model, the initial text and
 * the NavController are captured at construction, and invoke is the composable entry that the
 * parent calls with its scaffold padding. Edits flow into the view model through
 * updateCustomConfig. Save reads them back from viewModel.customConfig, persists them into the
 * proot rootfs, runs a sync script there and then starts ServerWatchdog.
 */
package cc.axyz.obrolio.ui.screens.server

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import cc.obrolio.ObroLioApplication
import cc.axyz.obrolio.tools.EmptyStringConsumer
import cc.axyz.obrolio.tools.ServerWatchdog
import cc.axyz.obrolio.tools.StringBuilderAppender
import cc.axyz.obrolio.ui.model.server.ServerConfigViewModel
import cc.axyz.obrolio.utils.ProcessManager
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CustomSettingsContent(
    viewModel: ServerConfigViewModel,
    config: String,
    navController: NavController,
) {
    private val viewModel = viewModel
    private val config = config
    private val navController = navController

    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        Column(
            modifier = Modifier
                .imePadding()
                .padding(paddingValues)
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            SectionTitle("Custom Settings")
            // The field shows the constructor's config while each edit goes to updateCustomConfig.
            // weight(1f) gives the field all height the Column has left, so the Save button stays
            // pinned below it.
            TextFieldSetting(
                "Edit Settings",
                config,
                viewModel::updateCustomConfig,
                modifier = Modifier.weight(1f),
                multiline = true,
                maxLines = 100,
            )
            Spacer(modifier = Modifier.height(16.dp))
            // Save writes viewModel.customConfig (the edited text, not `config`) to
            // data/.config.yaml inside the rootfs, then runs config_sync.py there through proot.
            // The bash command starts in the -w directory /opt/obrolio-esp32-server, so ./data is
            // the folder just written. Argument order matters: proot options and mounts come
            // first, and /usr/bin/env -i begins the guest command, clearing the inherited
            // environment so the script sees only the listed variables. A null result from execute
            // counts as exit code -1. The screen pops back at once; the write, the sync and then
            // ServerWatchdog run on the IO dispatcher.
            Button(
                onClick = {
                    navController.popBackStack()
                    CoroutineScope(Dispatchers.IO).launch {
                    // get()!! throws if the application reference is empty, and this happens
                    // before anything is written.
                    val app = ObroLioApplication.instance.get()!!
                    val file = File(app.filesDir, "proot/obrolio-esp32-server/opt/obrolio-esp32-server/data/.config.yaml")
                    // mkdirs creates every missing directory up to data/, so writeText can open
                    // the file; an existing directory skips the call.
                    if (file.parentFile?.isDirectory != true) {
                        file.parentFile?.mkdirs()
                    }
                    // writeText replaces the whole file, using UTF-8 by default.
                    file.writeText(viewModel.customConfig)

                    // Run the config sync script inside the proot rootfs
                    val context: Context = ObroLioApplication.instance.get()!!
                    // Collects whatever the StringBuilderAppender handed to execute receives.
                    val output = StringBuilder()
                    val cmd = listOf("bash", "-c", "cd ./data;python ../config_sync.py json")
                    // mounts and env are spliced into the argument list, so extra binds land
                    // before the /usr/bin/env call and extra guest variables land after the fixed
                    // ones.
                    val mounts = emptyList<String>()
                    val env = emptyList<String>()
                    // Passed to proot as PROOT_TMP_DIR and created first if it is missing.
                    val tmpDir = File(context.cacheDir, "proot")
                    if (!tmpDir.exists()) {
                        tmpDir.mkdirs()
                    }
                    // -r is the same directory the config file was written under, so the guest
                    // path /opt/obrolio-esp32-server/data/.config.yaml is that file. -0 runs the
                    // guest as a faked root, and each -b binds the host's /dev, /proc or /sys.
                    val prootArgs = listOf(
                        "-v", "0",
                        "-0",
                        "--kill-on-exit",
                        "-r", File(context.filesDir, "proot/obrolio-esp32-server").path,
                        "-w", "/opt/obrolio-esp32-server",
                        "-b", "/dev",
                        "-b", "/proc",
                        "-b", "/sys",
                        "-l",
                        "--sysvipc",
                        "--ashmem-memfd",
                        "-L",
                    )
                    // Each entry is a host:guest pair, or a single path mounted at the same place.
                    // The last one maps a stat file from filesDir/alpine/rootfs onto the guest's
                    // /proc/stat.
                    val mountArgs = listOf(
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
                    // PWD repeats the -w directory, so the script sees a working directory that
                    // matches where bash actually starts.
                    val envArgs = listOf(
                        "/usr/bin/env",
                        "-i",
                        "HOSTNAME=root",
                        "SHLVL=1",
                        "HOME=/root",
                        "TERM=xterm",
                        "TZ=Asia/Shanghai",
                        "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin",
                        "PWD=/opt/obrolio-esp32-server",
                    )
                    // These variables go to the libproot.so process itself. Because env -i clears
                    // the guest environment, none of them reach the sync script.
                    val process = ProcessManager(context.filesDir)
                    process.putEnvironment("LD_LIBRARY_PATH", context.applicationInfo.nativeLibraryDir)
                    process.putEnvironment("PROOT_LOADER", context.applicationInfo.nativeLibraryDir + "/libloader.so")
                    process.putEnvironment("PROOT_LOADER_32", context.applicationInfo.nativeLibraryDir + "/libloader-m32.so")
                    process.putEnvironment("PROOT_TMP_DIR", tmpDir.path)
                    // The final list reads prootArgs, mountArgs, mounts, /usr/bin/env -i with its
                    // variables, env, and then bash -c with the cd-and-python line.
                    val exitCode = process.execute(
                        context.applicationInfo.nativeLibraryDir + "/libproot.so",
                        prootArgs + mountArgs + mounts + envArgs + env + cmd,
                        null,
                        EmptyStringConsumer,
                        StringBuilderAppender(output),
                    ) ?: -1
                    Pair(exitCode, output.toString())

                    // This line runs only after execute has returned. The watchdog gets its own IO
                    // coroutine and receives that coroutine's scope.
                    CoroutineScope(Dispatchers.IO).launch { ServerWatchdog.watch(this) }
                    // Logs the full saved text to standard output.
                    println("Saving config: ${viewModel.customConfig}")
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                content = ConfigAppComposables.saveButtonContent,
            )
        }
    }
}
