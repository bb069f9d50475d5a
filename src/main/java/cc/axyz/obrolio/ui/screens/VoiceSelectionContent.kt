/*
 * Draws the voice-picking screen body: a wrapping row of category chips, a row of emotion/style
 * chips, and then either a spinner or a grid of voice cards. Every value shown is read from the
 * uiState snapshot, so the screen recomposes from the view model's latest state. Taps go back to
 * the view model in two ways: through its methods (filterVoices, playDemo, stopPlayback) or by
 * writing its mutableState directly with update. Picking a different voice replaces the emotion
 * list with that voice's resolved emotions. Changing emotion while audio plays restarts the
 * selected voice's demo.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.axyz.obrolio.ui.model.VoiceProfile
import cc.axyz.obrolio.ui.model.VoiceUiState
import cc.axyz.obrolio.ui.model.VoiceViewModel
import kotlinx.coroutines.flow.update

/** 音色选择内容 */
class VoiceSelectionContent(
    private val uiState: State<VoiceUiState>,
    private val viewModel: VoiceViewModel,
    private val onNavigateAction: (String, Any?) -> Unit,
) {
    /**
     * The invoke operator lets an instance be called like a composable function with the outer
     * padding. The two scroll states are remembered here, so they survive recomposition at this
     * call site.
     */
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        val topFilterScrollState = rememberScrollState()
        val emotionScrollState = rememberScrollState()

        Column(
            modifier = Modifier.padding(paddingValues).fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Top Filter Section
            Column(
                modifier = Modifier.padding(16.dp, 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The chips wrap onto more rows. Once they reach 100dp the row scrolls inside
                // itself instead of pushing the grid further down.
                FlowRow(
                    modifier =
                        Modifier.heightIn(max = 100.dp)
                            .verticalScroll(topFilterScrollState),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Selection is a plain string comparison with selectedTopFilter. The "全部" chip
                    // gets a fixed green container with white text, and every other chip uses
                    // accentColor and borderColor.
                    for (filter in uiState.value.topFilters) {
                        FilterChip(
                            text = filter,
                            selected = uiState.value.selectedTopFilter == filter,
                            onClick = { viewModel.filterVoices(filter) },
                            selectedContainerColor =
                                if (filter == "全部") Color(0xFF3DD898)
                                else accentColor,
                            selectedContentColor =
                                if (filter == "全部") Color.White else borderColor,
                        )
                    }
                }
            }

            // Emotion Filter Section
            Column(
                modifier = Modifier.padding(16.dp, 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The label sits alone in a start-aligned Row, so it keeps its own width while the
                // parent Column centres it.
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "情绪/风格:",
                        modifier = Modifier.padding(end = 8.dp),
                        color = Color.Gray,
                        fontSize = 14.sp,
                    )
                }
                Spacer(modifier = Modifier.height(8.dp))
                // Same 100dp cap and inner scrolling as the category row, with its own scroll
                // state.
                FlowRow(
                    modifier =
                        Modifier.heightIn(max = 100.dp)
                            .verticalScroll(emotionScrollState),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    for (emotion in uiState.value.emotionFilters) {
                        // Emotion id 0 is handled apart from the rest. Only that chip is drawn
                        // filled, and only while it is selected, with white text. Other selected
                        // chips use accentColor.
                        FilterChip(
                            text = emotion.name,
                            selected = uiState.value.selectedEmotionId == emotion.id,
                            onClick = {
                                viewModel.mutableState.update {
                                    // This writes the view model's state directly instead of going
                                    // through one of its methods.
                                    it.copy(selectedEmotionId = emotion.id)
                                }
                                if (viewModel.player?.isPlaying == true) {
                                    // The demo is replayed only when the player reports isPlaying.
                                    // A paused or absent player just keeps the new emotion
                                    // selection.
                                    viewModel.stopPlayback()
                                    viewModel.voices
                                        .find {
                                            // selectedVoiceId is read after the update above. If
                                            // no entry in voices has that id, playback stays
                                            // stopped.
                                            it.id == viewModel.mutableState.value.selectedVoiceId
                                        }
                                        ?.let { viewModel.playDemo(it) }
                                }
                            },
                            selectedContainerColor =
                                if (emotion.id == 0) borderColor else accentColor,
                            selectedContentColor =
                                if (emotion.id == 0 && uiState.value.selectedEmotionId == 0)
                                    Color.White
                                else borderColor,
                            hasBorder = true,
                            filled =
                                uiState.value.selectedEmotionId == emotion.id &&
                                    emotion.id == 0,
                        )
                    }
                }
            }

            // Main Grid Area
            if (uiState.value.isLoading) {
                // weight(1f) gives the spinner, and the grid below, whatever height is left in the
                // outer Column after both filter sections.
                Box(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator()
                }
            } else {
                // Adaptive columns fit as many 160dp-minimum cells as the width allows. For
                // example, 400dp minus 32dp of content padding leaves 368dp, and (368+12)/(160+12)
                // gives 2 columns of 178dp each.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(minSize = 160.dp),
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    val filteredVoices = uiState.value.filteredVoices

                    // Keying by id keeps each card's state attached to its voice when the filter
                    // changes. Ids must be unique within filteredVoices, and none may equal
                    // "voice_clone", because duplicate keys make the lazy grid throw.
                    items(
                        items = filteredVoices,
                        key = { it.id },
                        contentType = { null },
                    ) { voice ->
                        VoiceCard(
                            profile = voice,
                            selected = uiState.value.selectedVoiceId == voice.id,
                            playing = uiState.value.playingVoiceId == voice.id,
                            onClick = {
                                val currentState = viewModel.mutableState.value
                                if (currentState.selectedVoiceId != voice.id) {
                                    // Only a tap on a different voice changes the selection.
                                    // Tapping the already-selected voice leaves its emotion choice
                                    // as it is.
                                    viewModel.mutableState.update {
                                        // resolveEmotions runs inside the update lambda.
                                        // MutableStateFlow.update may run that lambda more than
                                        // once if the state changes at the same moment.
                                        val resolved = viewModel.resolveEmotions(voice)
                                        // The emotion selection resets to the first resolved
                                        // emotion, or to 0 when the voice resolves none.
                                        it.copy(
                                            selectedVoiceId = voice.id,
                                            emotionFilters = resolved,
                                            selectedEmotionId = resolved.firstOrNull()?.id ?: 0,
                                        )
                                    }
                                }
                                if (currentState.playingVoiceId == voice.id) {
                                    // currentState was captured before the update. A tap on the
                                    // card that is already playing therefore acts as a stop
                                    // toggle.
                                    viewModel.stopPlayback()
                                } else {
                                    // Any other card first stops whatever is playing and then
                                    // starts its own demo.
                                    viewModel.stopPlayback()
                                    viewModel.playDemo(voice)
                                }
                            },
                        )
                    }
                    // Voice clone entry card
                    if (uiState.value.selectedTopFilter == "声音复刻") {
                        // The clone entry is added after the real voices, and only while the
                        // "声音复刻" category is selected.
                        item(key = "voice_clone") {
                            // The profile is built with positional arguments each time this item
                            // composes. It is never in filteredVoices.
                            val cloneVoice =
                                VoiceProfile(
                                    "voice_clone_add",
                                    "声音复刻",
                                    "点击添加声音",
                                    null,
                                    emptyList(),
                                    emptyList(),
                                    "https://www.ttson.cn/assets/images/male.BByKs9_G.png",
                                    null,
                                    null,
                                )
                            // The card is never shown as selected or playing. A tap leaves this
                            // screen through onNavigateAction with the "voice_clone" route and no
                            // argument, and plays nothing.
                            VoiceCard(
                                profile = cloneVoice,
                                selected = false,
                                playing = false,
                                onClick = {
                                    onNavigateAction("voice_clone", null)
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}
