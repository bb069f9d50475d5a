/*
 * Draws a colored circle showing one character by passing the character, color and modifier
 * straight to InitialCircularAvatar.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

@Composable
fun InitialCircleComposable(initial: Char, circleColor: Color, modifier: Modifier = Modifier) {
    InitialCircularAvatar(char = initial, color = circleColor, modifier = modifier)
}
