/*
 * Builds the agent-creation navigation graph as a function applied to a NavGraphBuilder,
 * registering five routes that each render one screen inside ObroLioTheme and a full-size Surface.
 * Every route first writes its name into the shared currentRoute holder, and the create_agent and
 * mcp_server_list routes use that comparison to trigger a load or refresh only when the recorded
 * route differs. All screens take their view models from the activity and move through the shared
 * NavHostController. The agent_voice and voice_clone routes also carry results back: a chosen
 * voice is copied into the agent state, and a cloned voice is merged into the voice list after the
 * back stack is popped.
 */
package cc.axyz.obrolio.activity

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import cc.axyz.obrolio.ui.model.AgentVoice
import cc.axyz.obrolio.ui.model.VoiceProfile
import cc.axyz.obrolio.ui.model.VoiceTag
import cc.axyz.obrolio.ui.model.loadMcpServers
import cc.axyz.obrolio.ui.screens.MarketScreen
import cc.axyz.obrolio.ui.screens.McpScreen
import cc.axyz.obrolio.ui.screens.VoiceSelectionScreen
import cc.axyz.obrolio.ui.screens.AudioInputScreen
import cc.axyz.obrolio.ui.screens.createAgentScreen
import cc.axyz.obrolio.ui.screens.DarkColorScheme as darkScheme
import cc.axyz.obrolio.ui.screens.LightColorScheme as lightScheme
import cc.axyz.obrolio.ui.theme.ObroLioTheme
import kotlin.jvm.internal.Ref

/**
 * Implementing Function1 lets an instance be passed where a NavGraphBuilder lambda is expected;
 * currentRoute is a mutable holder supplied by the caller, so its value lives outside the
 * composables and is shared by every route below.
 */
class CreateAgentNavGraph(
    private val currentRoute: Ref.ObjectRef<String?>,
    private val activity: CreateAgentActivity,
    private val navController:
        NavHostController
) : Function1<NavGraphBuilder, Unit> {
        /**
         * Each destination is registered once, but its body runs as a composable and can execute
         * many times on recomposition, which is why side effects sit behind the currentRoute
         * comparison.
         */
        override fun invoke(
            navGraphBuilder: NavGraphBuilder
        ) {
            navGraphBuilder.composable("create_agent") {
                // The comparison makes loadMcpServers run only on arrival from a different
                // recorded route, not on every recomposition; for example, going to
                // mcp_server_list and back to create_agent reloads, because the holder then reads
                // mcp_server_list.
                if (this@CreateAgentNavGraph.currentRoute.element != "create_agent") {
                    this@CreateAgentNavGraph.currentRoute.element = "create_agent"
                    this@CreateAgentNavGraph.activity.agentViewModel.loadMcpServers()
                }
                ObroLioTheme(isSystemInDarkTheme(), dynamicColor = false) {
                    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                        createAgentScreen(
                            this@CreateAgentNavGraph.activity.agentViewModel,
                            { route, _ -> this@CreateAgentNavGraph.navController.navigate(route) },
                            this@CreateAgentNavGraph.activity.createAgentArgs
                        )
                    }
                }
            }
            navGraphBuilder.composable("mcp_server_list") {
                if (this@CreateAgentNavGraph.currentRoute.element != "mcp_server_list") {
                    this@CreateAgentNavGraph.currentRoute.element = "mcp_server_list"
                    // Same guard as create_agent, so refresh runs once per arrival at this route.
                    this@CreateAgentNavGraph.activity.mcpServerViewModel.refresh()
                }
                ObroLioTheme(isSystemInDarkTheme(), dynamicColor = false) {
                    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                        McpScreen(
                            this@CreateAgentNavGraph.activity.mcpServerViewModel,
                            { route, _ -> this@CreateAgentNavGraph.navController.navigate(route) },
                            isSystemInDarkTheme()
                        )
                    }
                }
            }
            navGraphBuilder.composable("mcp_market") {
                if (this@CreateAgentNavGraph.currentRoute.element != "mcp_market") {
                    this@CreateAgentNavGraph.currentRoute.element = "mcp_market"
                }
                // Unlike the other routes, this one picks a light or dark scheme itself and passes
                // it to the theme instead of the dynamicColor flag.
                val colorScheme: ColorScheme = if (isSystemInDarkTheme()) darkScheme else lightScheme
                ObroLioTheme(isSystemInDarkTheme(), colorScheme) {
                    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                        // This screen is given no navigation callback here.
                        MarketScreen(this@CreateAgentNavGraph.activity.mcpMarketViewModel, isSystemInDarkTheme())
                    }
                }
            }
            navGraphBuilder.composable("agent_voice") {
                if (this@CreateAgentNavGraph.currentRoute.element != "agent_voice") {
                    // Only the route is recorded; nothing is loaded for this screen.
                    this@CreateAgentNavGraph.currentRoute.element = "agent_voice"
                }
                ObroLioTheme(isSystemInDarkTheme(), dynamicColor = false) {
                    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                        VoiceSelectionScreen(this@CreateAgentNavGraph.activity.voiceViewModel, { route, _ ->
                            if (route == "create_agent") {
                                // Hand the selected voice with its settings back to the agent being created
                                val voiceViewModel = this@CreateAgentNavGraph.activity.voiceViewModel
                                // The selection lives in the voice view model's state; profile is
                                // null when no voice matches selectedVoiceId, and then voice stays
                                // null and the agent state is left unchanged.
                                val uiState = voiceViewModel.mutableState
                                val profile = voiceViewModel.voices.firstOrNull { it.id == uiState.value.selectedVoiceId }
                                var voice: AgentVoice? = null
                                if (profile != null) {
                                    val emotions = voiceViewModel.emotionsById
                                    // emotion is null whenever selectedEmotionId is not a key of
                                    // emotionsById.
                                    val emotion = if (emotions.containsKey(uiState.value.selectedEmotionId)) emotions[uiState.value.selectedEmotionId] else null
                                    voice = AgentVoice(
                                        profile.id.toString(),
                                        profile.name,
                                        uiState.value.volume,
                                        uiState.value.pitch,
                                        uiState.value.rate,
                                        emotion,
                                        profile.language,
                                        profile.gender
                                    )
                                }
                                if (voice != null) {
                                    val agentData = this@CreateAgentNavGraph.activity.agentViewModel.agentState
                                    // copy replaces only the voice field, and assigning value sets
                                    // a new state object for readers of agentState.
                                    agentData.value = agentData.value.copy(voice = voice)
                                }
                                // Returning to create_agent pops instead of navigating, so no
                                // second create_agent entry is stacked; any other route is pushed
                                // normally.
                                this@CreateAgentNavGraph.navController.popBackStack()
                            } else {
                                this@CreateAgentNavGraph.navController.navigate(route)
                            }
                        })
                    }
                }
            }
            navGraphBuilder.composable("voice_clone") {
                if (this@CreateAgentNavGraph.currentRoute.element != "voice_clone") {
                    this@CreateAgentNavGraph.currentRoute.element = "voice_clone"
                }
                ObroLioTheme(isSystemInDarkTheme(), dynamicColor = false) {
                    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                        AudioInputScreen(this@CreateAgentNavGraph.activity.voiceCloneViewModel, { _, obj ->
                            if (!this@CreateAgentNavGraph.navController.popBackStack()) {
                                this@CreateAgentNavGraph.activity.finish()
                            }
                            // Only a Pair of two Strings, read as name then id, counts as a clone
                            // result; any other value just leaves the screen.
                            if (obj is Pair<*, *> && obj.first is String && obj.second is String) {
                                val voiceViewModel = this@CreateAgentNavGraph.activity.voiceViewModel
                                val name = obj.first as String
                                val id = obj.second as String
                                val voices = voiceViewModel.voices
                                // Replace an existing cloned voice of the same name, otherwise add a new entry
                                val index = voices.indexOfFirst { profile ->
                                    profile.name == name && profile.tags.any { it.tagName == "\u58f0\u97f3\u590d\u523b" }
                                }
                                // For example, cloning a name that already has a tagged clone
                                // keeps its list position and swaps in the new id; indexOfFirst
                                // returns -1 when nothing matches, which appends instead.
                                if (index != -1) {
                                    voices[index] = voices[index].copy(id = id, name = name)
                                } else {
                                    // The new entry carries the same tag the match above looks
                                    // for, so a later clone of this name replaces it; its
                                    // remaining fields are empty, null or a fixed image address.
                                    voices.add(
                                        VoiceProfile(
                                            id,
                                            name,
                                            "",
                                            null,
                                            listOf(VoiceTag("\u58f0\u97f3\u590d\u523b")),
                                            emptyList(),
                                            "https://www.ttson.cn/assets/images/male.BByKs9_G.png",
                                            null,
                                            null
                                        )
                                    )
                                }
                                val uiState = voiceViewModel.mutableState
                                // Setting selectedTopFilter and calling filterVoices with the same
                                // tag keeps the filter recorded in the state and the filtered list
                                // in step.
                                uiState.value = uiState.value.copy(selectedTopFilter = "\u58f0\u97f3\u590d\u523b")
                                voiceViewModel.filterVoices("\u58f0\u97f3\u590d\u523b")
                            }
                        })
                    }
                }
            }
        }
    }
