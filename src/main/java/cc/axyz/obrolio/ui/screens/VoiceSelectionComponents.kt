/*
 * Provides the building blocks of the voice selection screen: a corner badge, a toggle chip, a
 * labelled slider and a voice card, plus the screen that assembles them. Every piece is stateless;
 * callers pass in the selected, playing or value flags and get changes back through the onClick or
 * onValueChange callbacks. The screen collects the view model's state while the lifecycle allows
 * it and hands that State, together with the view model and the confirm callback, to the header,
 * bottom card and content builders.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cc.axyz.obrolio.ui.model.VoiceProfile
import cc.axyz.obrolio.ui.model.VoiceViewModel
import java.text.DecimalFormat

// 音色选择页面的徽章 / 筛选标签 / 滑块 / 音色卡片等子组件。

const val DEFAULT_INDEX = 0
val accentColor = Color(0xFFE8F1FF)
/**
 * Drawn only as the one-dp outline of a selected FilterChip that has hasBorder set and is not
 * filled.
 */
val borderColor = Color(0xFF4A89F2)
val badgeColor = Color(0xFFFE8C28)
val selectedCardColor = Color(0xFF3DD898)
/**
 * Used for both the slider thumb and its active track, so the two look like one piece.
 */
val sliderColor = Color(0xFFA0CBEF)
/**
 * Despite its name, this colour is applied to the slider's inactive track, not to the thumb.
 */
val sliderThumbColor = Color(0xFFE0E0E0)

@Composable
fun Badge(text: String, modifier: Modifier = Modifier) {
    // The offset pulls the badge 4dp inward and 4dp down from its aligned corner. Clipping only
    // the top-end and bottom-start corners gives it a tab shape against the card corner.
    Box(
        modifier = modifier
            .offset(x = (-4).dp, y = 4.dp)
            .clip(RoundedCornerShape(topEnd = 16.dp, bottomStart = 8.dp))
            .background(badgeColor)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text = text,
            color = Color.White,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * The chip is never checked: it only reports taps through onClick, so the caller must flip
 * selected for the look to change.
 */
@Composable
fun FilterChip(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    selectedContainerColor: Color,
    selectedContentColor: Color,
    hasBorder: Boolean = false, filled: Boolean = false
) {
    // filled 时总是使用选中底色，且不显示边框
    val containerColor = if (filled || selected && !hasBorder) selectedContainerColor
    else MaterialTheme.colorScheme.surfaceContainerHigh
    // Text colour follows selected alone, so a filled but unselected chip shows onSurface text on
    // the selected background.
    val contentColor =
        if (selected) selectedContentColor else MaterialTheme.colorScheme.onSurface
    // With hasBorder set, a selected chip keeps the neutral background and shows an outline
    // instead. For example, selected=true, hasBorder=true, filled=false gives surfaceContainerHigh
    // plus the border.
    val border =
        if (hasBorder && selected && !filled) BorderStroke(1.dp, borderColor) else null

    // The background is clipped to the same 16dp shape as the border, and clickable sits before
    // padding so the whole padded chip takes taps.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(containerColor)
            .then(
                if (border != null)
                    Modifier.border(border, RoundedCornerShape(16.dp))
                else
                    Modifier
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 6.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text = text,
            color = contentColor,
            fontSize = 13.sp
        )
    }
}

@Composable
fun SettingSlider(
    label: String,
    value: Float,
    onValueChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    range: ClosedFloatingPointRange<Float> = 0f..100f,
    steps: Int = 0,
    format: DecimalFormat = DecimalFormat("#")
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = label,
            modifier = Modifier.width(50.dp),
            fontSize = 16.sp
        )

        // The thumb is a custom 16dp circle. With steps at 0 the value moves continuously across
        // range.
        Slider(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.weight(1f),
            valueRange = range,
            steps = steps,
            thumb = {
                Box(
                    modifier = Modifier
                        .size(16.dp)
                        .background(sliderColor, CircleShape)
                )
            },
            colors = SliderDefaults.colors(
                activeTrackColor = sliderColor,
                inactiveTrackColor = sliderThumbColor
            )
        )

        // The default "#" pattern shows a whole number only. For example, 42.6 is shown as 43.
        // Fixed 50dp widths on both texts keep sliders in a column aligned whatever the label or
        // value length.
        Text(
            text = format.format(value),
            modifier = Modifier.width(50.dp),
            fontSize = 16.sp,
            textAlign = TextAlign.End
        )
    }
}

@Composable
fun VoiceCard(
    profile: VoiceProfile,
    selected: Boolean,
    playing: Boolean,
    onClick: () -> Unit
) {
    val cardColor =
        if (selected) selectedCardColor else MaterialTheme.colorScheme.surfaceContainerHigh
    val textColor = if (selected) Color.White else MaterialTheme.colorScheme.onSurface

    // Children are stacked in order, so the icons and badge drawn after the Card sit on top of it
    // at their aligned corners.
    Box {
        Card(
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = cardColor),
            modifier = Modifier
                .clickable(onClick = onClick)
                .width(160.dp)
                .height(100.dp),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
        ) {
            VoiceCardContent(selected, profile, textColor)
        }
        // The speaker icon appears at the top-start only while this voice is playing, independent
        // of selection.
        if (playing) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.VolumeUp,
                contentDescription = "Favorite",
                tint = Color.Gray,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(8.dp)
                    .size(16.dp)
            )
        }

        // 徽章
        val badge = profile.badge
        // A badge that holds the literal text "null" is treated the same as a missing badge and
        // not drawn.
        if (badge != null && badge != "null") {
            Badge(badge, modifier = Modifier.align(Alignment.TopEnd))
        }
        // The outline heart is shown only on unselected cards and has no click handler of its own.
        if (!selected) {
            Icon(
                imageVector = Icons.Default.FavoriteBorder,
                contentDescription = "Favorite",
                tint = Color.Gray,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(8.dp)
                    .size(16.dp)
            )
        }
    }
}

@Composable
fun VoiceSelectionScreen(
    viewModel: VoiceViewModel = remember { VoiceViewModel() },
    onConfirm: (String, Any?) -> Unit = { _, _ -> }
) {
    // This keeps the State object rather than its value, so readers below recompose when it
    // changes. Collection pauses while the lifecycle is below STARTED.
    val uiState = viewModel.state.collectAsStateWithLifecycle()

    // Each builder call returns a function that is invoked at once. The content receives the
    // Scaffold's paddingValues so it stays clear of the top and bottom bars.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            VoiceSelectionHeader(onConfirm)()
        },
        bottomBar = {
            VoiceSelectionCard(uiState, viewModel)()
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { paddingValues ->
        VoiceSelectionContent(uiState, viewModel, onConfirm)(paddingValues)
    }
}
