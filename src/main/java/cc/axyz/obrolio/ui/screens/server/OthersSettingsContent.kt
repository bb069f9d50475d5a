package cc.axyz.obrolio.ui.screens.server

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import cc.axyz.obrolio.ui.model.server.RootConfig
import cc.axyz.obrolio.ui.model.server.ServerConfigViewModel
import com.google.gson.Gson
import org.json.JSONObject

/**
 * 其他设置页面的顶部栏，返回按钮弹出当前页面
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OthersSettingsTopBar(navController: NavController) {
    TopAppBar(
        title = { Text("Others Settings") },
        navigationIcon = {
            IconButton(onClick = { navController.popBackStack() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
            }
        }
    )
}

/**
 * Scaffold content for the root settings no other screen edits: the VAD, Memory and Intent module
 * picks, the session switches and timeouts, and the exit and wake-up word lists.
 */
internal fun OthersSettingsContent(
    config: RootConfig,
    viewModel: ServerConfigViewModel
): @Composable (PaddingValues) -> Unit = { paddingValues: PaddingValues ->
    // Each edit copies the view model's current config, so edits made since this composition are
    // kept.
    val update: ((RootConfig) -> RootConfig) -> Unit = { viewModel.setConfig(it(viewModel.getConfig())) }
    // The provider names are the serialized keys of each module's block.
    val keysOf: (Any) -> List<String> = { JSONObject(Gson().toJson(it)).keys().asSequence().toList() }
    LazyColumn(
        modifier = Modifier
            .padding(paddingValues)
            .padding(horizontal = 16.dp),
        contentPadding = PaddingValues(bottom = 72.dp)
    ) {
        item {
            SectionTitle("Modules")
            DropdownSetting("VAD", config.selectedModule.vad, keysOf(config.vad), { v ->
                update { it.copy(selectedModule = it.selectedModule.copy(vad = v)) }
            })
            DropdownSetting("Memory", config.selectedModule.memory, keysOf(config.memory), { v ->
                update { it.copy(selectedModule = it.selectedModule.copy(memory = v)) }
            })
            DropdownSetting("Intent", config.selectedModule.intent, keysOf(config.intent), { v ->
                update { it.copy(selectedModule = it.selectedModule.copy(intent = v)) }
            })
        }

        item { HorizontalDivider(modifier = Modifier.padding(vertical = 16.dp)) }

        item {
            SectionTitle("Session")
            SwitchSetting("Delete Audio", config.deleteAudio, { v -> update { it.copy(deleteAudio = v) } })
            SwitchSetting("Enable Greeting", config.enableGreeting, { v -> update { it.copy(enableGreeting = v) } })
            SwitchSetting("Wakeup Words Response Cache", config.enableWakeupWordsResponseCache, { v ->
                update { it.copy(enableWakeupWordsResponseCache = v) }
            })
            SwitchSetting("Stop TTS Notify", config.enableStopTtsNotify, { v -> update { it.copy(enableStopTtsNotify = v) } })
            TextFieldSetting("Stop TTS Notify Voice", config.stopTtsNotifyVoice, { v -> update { it.copy(stopTtsNotifyVoice = v) } })
            // Text that is not a number leaves the value unchanged.
            TextFieldSetting("Close Connection No Voice Time (seconds)", config.closeConnectionNoVoiceTime.toString(), { s ->
                s.toIntOrNull()?.let { v -> update { it.copy(closeConnectionNoVoiceTime = v) } }
            }, keyboardType = KeyboardType.Number)
            TextFieldSetting("TTS Timeout (seconds)", config.ttsTimeout.toString(), { s ->
                s.toIntOrNull()?.let { v -> update { it.copy(ttsTimeout = v) } }
            }, keyboardType = KeyboardType.Number)
        }

        item { HorizontalDivider(modifier = Modifier.padding(vertical = 16.dp)) }

        item {
            EditableListField(
                label = "Exit Commands",
                items = config.exitCommands,
                onAddItem = { update { it.copy(exitCommands = it.exitCommands + "") } },
                onRemoveItem = { i -> update { it.copy(exitCommands = it.exitCommands.toMutableList().apply { removeAt(i) }) } },
                onItemChange = { i, v -> update { it.copy(exitCommands = it.exitCommands.toMutableList().apply { set(i, v) }) } }
            )
        }

        item {
            EditableListField(
                label = "Wakeup Words",
                items = config.wakeupWords,
                onAddItem = { update { it.copy(wakeupWords = it.wakeupWords + "") } },
                onRemoveItem = { i -> update { it.copy(wakeupWords = it.wakeupWords.toMutableList().apply { removeAt(i) }) } },
                onItemChange = { i, v -> update { it.copy(wakeupWords = it.wakeupWords.toMutableList().apply { set(i, v) }) } }
            )
        }
    }
}
