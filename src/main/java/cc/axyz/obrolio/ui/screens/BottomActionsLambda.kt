/*
 * Draws a full-width row with a cancel button and a confirm button, using callbacks and flags
 * passed in at construction. Calling invoke inside a composition emits the row. The outlined
 * button always forwards taps to $onCancelClick. The filled button forwards taps to
 * $onCreateClick, is enabled by $createAble, and takes its label from $isCreate.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Keeps both click handlers and both flags as fixed constructor values, so every recomposition of
 * this instance reads the same ones until a new instance is built.
 */
class BottomActionsLambda(
    private val `$onCancelClick`: Function0<Unit>,
    private val `$onCreateClick`: Function0<Unit>,
    private val `$createAble`: Boolean,
    private val `$isCreate`: Boolean,
) {
  @Composable
  operator fun invoke() {
    val modifier: Modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)
    // Arrangement.End packs both buttons against the right edge, leaving any extra row width empty
    // on the left.
    val horizontalArrangement: Arrangement.Horizontal = Arrangement.End
    val verticalAlignment: Alignment.Vertical = Alignment.CenterVertically
    Row(modifier, horizontalArrangement, verticalAlignment) {
      // Its text content comes from a shared lambda in CreateAgentScreenSingletons rather than
      // being built here.
      OutlinedButton(
          onClick = `$onCancelClick`,
          modifier = Modifier.defaultMinSize(minWidth = 100.dp),
          shape = RoundedCornerShape(8.dp),
          border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
          content = CreateAgentScreenSingletons.cancelButtonTextLambda,
      )
      Spacer(Modifier.width(12.dp))
      // While $createAble is false the button is disabled, so taps never reach $onCreateClick.
      Button(
          onClick = `$onCreateClick`,
          modifier = Modifier.defaultMinSize(minWidth = 100.dp),
          enabled = `$createAble`,
          shape = RoundedCornerShape(8.dp),
          colors = ButtonDefaults.buttonColors(
              containerColor = MaterialTheme.colorScheme.primary,
              contentColor = MaterialTheme.colorScheme.onPrimary,
          ),
      ) {
        // A true $isCreate shows the first label and a false one shows the second; the click
        // handler stays the same either way.
        Text(if (`$isCreate`) "\u521b\u5efa" else "\u4fdd\u5b58")
      }
    }
  }
}
