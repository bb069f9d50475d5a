/*
 * Renders a card of three labelled sliders for volume, pitch and speaking rate. Each slider reads
 * its value from the passed-in State, so a change to that state recomposes the card with the new
 * position. Each slider writes back by replacing the view model's mutableState with a copy that
 * changes only its own field. The class keeps no state of its own and relies on the caller to
 * supply a State that follows the same view model.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cc.axyz.obrolio.ui.model.VoiceUiState
import cc.axyz.obrolio.ui.model.VoiceViewModel
import kotlinx.coroutines.flow.update

/**
 * 语音参数设置卡片
 * 包含音量、音调、语速滑块控制
 */
class VoiceSelectionCard(
    private val uiState: State<VoiceUiState>,
    private val viewModel: VoiceViewModel,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Card(
            modifier = Modifier
                .padding(8.dp),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceContainer,
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
        ) {
            Column(
                modifier = Modifier
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .background(Color.Transparent),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // 19 steps over the span of 20 in -10..10 give 20 equal intervals, so the values
                // go up by 1.0.
                SettingSlider(
                    label = "音量:",
                    value = uiState.value.volume,
                    onValueChange = { value -> viewModel.mutableState.update { it.copy(volume = value) } },
                    range = -10f..10f,
                    steps = 19,
                )

                // 15 steps over the span of 16 in -8..8 give whole-number pitch values.
                SettingSlider(
                    label = "音调:",
                    value = uiState.value.pitch,
                    onValueChange = { value -> viewModel.mutableState.update { it.copy(pitch = value) } },
                    range = -8f..8f,
                    steps = 15,
                )

                // 37 steps over the span of 1.9 in 0.1..2.0 give 38 intervals of 0.05, so the rate
                // moves 0.10, 0.15, and so on up to 2.00.
                SettingSlider(
                    label = "语速:",
                    value = uiState.value.rate,
                    onValueChange = { value -> viewModel.mutableState.update { it.copy(rate = value) } },
                    range = 0.1f..2.0f,
                    steps = 37,
                    format = java.text.DecimalFormat("0.00x"),
                )
            }
        }
    }

}
