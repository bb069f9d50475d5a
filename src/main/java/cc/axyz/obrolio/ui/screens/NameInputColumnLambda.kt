/*
 * Shows a single-line text field bound to the $nameInput state, placed inside a top-start column.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

class NameInputColumnLambda(
    private val `$nameInput`: MutableState<String>,
) {
  @Composable
  operator fun invoke() {
    val modifier: Modifier = Modifier
    val verticalArrangement: Arrangement.Vertical = Arrangement.Top
    val horizontalAlignment: Alignment.Horizontal = Alignment.Start
    Column(modifier, verticalArrangement, horizontalAlignment) {
      // Each edit writes the new text back into $nameInput, which is also the shown value, so
      // typed text appears only because that state updates and recomposes the field.
      TextField(
          `$nameInput`.value,
          { `$nameInput`.value = it },
          label = VoiceCloneScreenLambdas.nameInputLabel,
          singleLine = true,
      )
    }
  }
}
