/*
 * Shows a scrolling menu of settings categories, where each row passes a label and a lambda that
 * calls navigate with one route on the NavController supplied at construction. The class keeps no
 * state of its own and is invoked as a composable with the parent's padding.
 */
package cc.axyz.obrolio.ui.screens.server

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

class MainSettingsScreenContent(
    private val navController: NavController
) {
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        LazyColumn(
            modifier = Modifier
                .padding(paddingValues)
                .padding(16.dp)
        ) {
            // Each route string must match a destination registered in the navigation graph, since
            // navigate throws when no destination matches.
            item {
                ServerScreens.CategoryItem("Server Settings") {
                    navController.navigate("server_settings")
                }
            }
            item {
                ServerScreens.CategoryItem("LLM Settings") {
                    navController.navigate("llm_settings")
                }
            }
            item {
                ServerScreens.CategoryItem("ASR Settings") {
                    navController.navigate("asr_settings")
                }
            }
            item {
                ServerScreens.CategoryItem("TTS Settings") {
                    navController.navigate("tts_settings")
                }
            }
            item {
                ServerScreens.CategoryItem("Plugins Settings") {
                    navController.navigate("plugins_settings")
                }
            }
            item {
                ServerScreens.CategoryItem("Prompt Settings") {
                    navController.navigate("prompt_settings")
                }
            }
            item {
                ServerScreens.CategoryItem("Others Settings") {
                    navController.navigate("others_settings")
                }
            }
            item {
                ServerScreens.CategoryItem("Custom Settings") {
                    navController.navigate("custom_settings")
                }
            }
            item {
                // This route leads to the console log rather than to a settings group.
                ServerScreens.CategoryItem("Console Log") {
                    navController.navigate("console_log")
                }
            }
        }
    }
}
