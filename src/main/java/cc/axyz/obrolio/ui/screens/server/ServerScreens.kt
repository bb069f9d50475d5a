/*
 * Compose screens for viewing and editing the server configuration held by ServerConfigViewModel,
 * each built as a Scaffold whose top bar and body come from helper functions. Several helpers
 * return functions, which are then called with the Scaffold's padding values. The LLM, ASR and TTS
 * screens turn their section of the config into JSON and treat its top-level keys as the list of
 * providers to choose from. ConfigApp applies the theme and starts navigation, and each screen
 * receives the NavController it uses to move between settings pages.
 */
package cc.axyz.obrolio.ui.screens.server

import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import cc.axyz.obrolio.ui.model.server.AuthToken
import cc.axyz.obrolio.ui.model.server.ServerConfigViewModel
import cc.axyz.obrolio.ui.theme.ObroLioTheme
import com.google.gson.Gson
import org.json.JSONObject

object ServerScreens {
@Composable
fun MainSettingsScreen(
    navController: NavController,
    viewModel: ServerConfigViewModel = viewModel()
) {
    Scaffold(
        topBar = { MainSettingsTopBar() },
        floatingActionButton = { MainSettingsFab(viewModel)() }
    ) { paddingValues ->
        MainSettingsScreenContent(navController)(paddingValues)
    }
}

@Composable
fun LlmSettingsScreen(
    navController: NavController, 
    viewModel: ServerConfigViewModel = viewModel()
) {
    // The config is read again on every recomposition, so the JSON and the key list below are
    // rebuilt each time.
    val config = viewModel.getConfig()
    // Gson writes the section to a string and org.json parses it back, so only top-level keys
    // remain. Gson leaves out null fields by default, so a provider whose entry is null does not
    // appear in the list.
    val llmConfigJson = JSONObject(Gson().toJson(config.llm))
    val llmKeys = llmConfigJson.keys().asSequence().toList()
    // The remembered block runs again only when the new key list is not equal to the previous one.
    // Lists compare by content, so rebuilding a list with the same keys keeps the cached value.
    val llmProviders = remember(llmKeys) { llmKeys }

    // 添加一个选择变量
    val selectedProvider = remember(config.selectedModule.llm, llmProviders) {
        if (llmProviders.contains(config.selectedModule.llm)) 
            config.selectedModule.llm 
        else 
            llmProviders.firstOrNull().orEmpty()
    }

    Scaffold(
        topBar = { LLMSettingsTopBar(navController)() }
    ) { paddingValues ->
        LlmSettingsContent(selectedProvider,llmConfigJson,llmProviders,viewModel)(paddingValues)
    }
}

@Composable
fun PromptSettingsScreen(
    navController: NavController,
    viewModel: ServerConfigViewModel = viewModel()
) {
    val config = viewModel.getConfig()
    Scaffold(
        topBar = { PromptSettingsTopBar(navController)() }
    ) { paddingValues ->
        PromptSettingsBody(config,viewModel)(paddingValues)
    }
}

@Composable
fun ServerSettingsScreen(
    navController: NavController,
    viewModel: ServerConfigViewModel = viewModel()
) {
    val config = viewModel.getConfig()
    Scaffold(
        topBar = { ServerSettingsTopBar(navController)() }
    ) { paddingValues ->
        ServerSettingsContent(config, viewModel)(paddingValues)
    }
}

@Composable
fun AsrSettingsScreen(
    navController: NavController,
    viewModel: ServerConfigViewModel = viewModel()
) {
    val config = viewModel.getConfig()
    val asrConfigJson = JSONObject(Gson().toJson(config.asr))
    val asrKeys = asrConfigJson.keys().asSequence().toList()
    val asrProviders = remember(asrKeys) { asrKeys }

    // Follows the same fallback as the LLM screen, applied to config.selectedModule.asr.
    val selectedProvider = remember(config.selectedModule.asr, asrProviders) {
        if (asrProviders.contains(config.selectedModule.asr)) 
            config.selectedModule.asr 
        else 
            asrProviders.firstOrNull().orEmpty()
    }

    Scaffold(
        topBar = { AsrSettingsTopBar(navController) }
    ) { paddingValues ->
        AsrSettingsBody(selectedProvider,asrConfigJson,asrProviders,viewModel)(paddingValues)
    }
}

@Composable
fun TtsSettingsScreen(
    navController: NavController,
    viewModel: ServerConfigViewModel = viewModel()
) {
    val config = viewModel.getConfig()
    val ttsConfigJson = JSONObject(Gson().toJson(config.tts))
    val ttsKeys = ttsConfigJson.keys().asSequence().toList()
    val ttsProviders = remember(ttsKeys) { ttsKeys }

    // Follows the same fallback as the LLM screen, applied to config.selectedModule.tts.
    val selectedProvider = remember(config.selectedModule.tts, ttsProviders) {
        if (ttsProviders.contains(config.selectedModule.tts)) 
            config.selectedModule.tts 
        else 
            ttsProviders.firstOrNull().orEmpty()
    }

    Scaffold(
        topBar = { TTSSettingsTopBar(navController) }
    ) { paddingValues ->
        TtsSettingsScreenBody(selectedProvider,ttsConfigJson,ttsProviders,viewModel,paddingValues)
    }
}

@Composable
fun OthersSettingsScreen(
    navController: NavController,
    viewModel: ServerConfigViewModel = viewModel()
) {
    val config = viewModel.getConfig()
    Scaffold(
        topBar = { OthersSettingsTopBar(navController) }
    ) { paddingValues ->
        OthersSettingsContent(config, viewModel)(paddingValues)
    }
}

@Composable
fun CustomSettingsScreen(
    navController: NavController,
    viewModel: ServerConfigViewModel = viewModel()
) {
    // The YAML text is read once per composition and passed to the body as a plain string.
    val yamlText = viewModel.yamlText.value
    Scaffold(
        topBar = { CustomSettingsTopBar(navController) }
    ) { paddingValues ->
        CustomSettingsContent(viewModel,yamlText,navController)(paddingValues)
    }
}

@Composable
fun CategoryItem(title: String, onClick: () -> Unit) {
    // Padding comes before clickable, so the 8 dp vertical margins are outside the area that
    // responds to taps.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp)
            .clickable { onClick() },
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        CategoryItemContent(title)
    }
}

@Composable
fun ConfigApp(
    darkTheme: Boolean = isSystemInDarkTheme(),
    viewModel: ServerConfigViewModel = viewModel()) {
    // The controller is remembered, so it keeps its back stack across recompositions of ConfigApp.
    val navController = rememberNavController()
    // With dynamicColor set to false, the app's own colour scheme is used in both light and dark
    // mode.
    ObroLioTheme(darkTheme = darkTheme, dynamicColor = false) {
        ConfigNavHost(navController, viewModel)
    }
}
}

/**
 * This is a top-level function outside ServerScreens. The card has no click handler, and all
 * changes and deletion go through the three callbacks passed to the content.
 */
@Composable
fun AuthTokenItem(
    token: AuthToken,
    onTokenChange: (String) -> Unit,
    onNameChange: (String) -> Unit,
    onDelete: () -> Unit
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
    ) {
        AuthTokenItemContent(token,onTokenChange,onNameChange,onDelete)()
    }
}
