/*
 * A floating button saves the server config: it serialises the view model's config with Gson,
 * writes it to a fixed path under the app's files directory, then launches ServerWatchdog.watch.
 */
package cc.axyz.obrolio.ui.screens.server

import androidx.compose.material3.FloatingActionButton
import androidx.compose.runtime.Composable
import cc.obrolio.ObroLioApplication
import cc.axyz.obrolio.tools.ServerWatchdog
import cc.axyz.obrolio.ui.model.server.ServerConfigViewModel
import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainSettingsFab(

    private val viewModel: ServerConfigViewModel,

) {

    @Composable

    operator fun invoke() {

        FloatingActionButton(onClick = SaveConfigAction(viewModel), content = AsrSettingsConstants.saveFabContent)

    }

    class SaveConfigAction(

        private val viewModel: ServerConfigViewModel,

    ) : () -> Unit {

        override fun invoke() {

            val json = Gson().toJson(viewModel.getConfig())

            // Config file of the server installed inside the proot environment
            val target = File(

                ObroLioApplication.instance.get()!!.filesDir,

                "proot/obrolio-esp32-server/opt/obrolio-esp32-server/data/.config.json"

            )

            // Creates missing parent directories first, because writeText below throws if the
            // directory does not exist.
            if (target.getParentFile() == null || !target.getParentFile()!!.isDirectory) target.getParentFile()?.mkdirs()

            // writeText replaces any existing file contents, encoded as UTF-8.
            target.writeText(json)

            // The coroutine runs in its own scope on the IO dispatcher, so invoke returns without
            // waiting for watch.
            CoroutineScope(Dispatchers.IO).launch { ServerWatchdog.watch(this) }

            println("Saving config: ${target.path}")

        }

    }

}
