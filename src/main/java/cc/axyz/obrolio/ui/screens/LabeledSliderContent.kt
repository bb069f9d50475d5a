/*
 * A private composable that passes its arguments straight to SettingSlider, with valueRange going
 * to range and valueFormat going to format.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import java.text.DecimalFormat
import kotlin.ranges.ClosedFloatingPointRange

/** 带刻度显示的参数 Slider */
@Composable
private fun LabeledSlider(
    label: String,
    value: Float,
    onValueChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    valueRange: ClosedFloatingPointRange<Float>,
    steps: Int,
    valueFormat: DecimalFormat
) {
    // Range, steps and format are passed on without checks.
    SettingSlider(
        label = label,
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        range = valueRange,
        steps = steps,
        format = valueFormat
    )
}
