/*
 * Renders a help popup: a padded surface at most 300 dp wide holds a column with the styled help
 * text, an 8 dp gap and a close button. The same MutableState flag is passed from the surface to
 * the content and on to the close action, which writes false to it; whichever composable reads
 * that flag decides whether the popup is shown.
 */
package cc.axyz.obrolio.ui.screens.server

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

class HelpPopupSurface(

    private val helpContent: AnnotatedString,

    private val showHelpPopup: MutableState<Boolean>,

) {

    @Composable

    operator fun invoke() {

        Surface(modifier = Modifier.padding(8.dp).widthIn(max = 300.dp), shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surfaceVariant, shadowElevation = 4.dp) {

            HelpPopupContent(helpContent, showHelpPopup)()

        }

    }

    class HelpPopupContent(

        private val helpContent: AnnotatedString,

        private val showHelpPopup: MutableState<Boolean>,

    ) {

        @Composable

        operator fun invoke() {

            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {

                // AnnotatedString keeps any spans in the help text; only the base colour is set,
                // to onSurfaceVariant, so it contrasts with the surfaceVariant background.
                Text(helpContent, style = MaterialTheme.typography.bodyMedium.copy(color = MaterialTheme.colorScheme.onSurfaceVariant))

                Spacer(Modifier.height(8.dp))

                Button(onClick = CloseHelpAction(showHelpPopup), content = ServerHelpComposables.helpCloseButtonContent)

            }

        }

        class CloseHelpAction(

            private val showHelpPopup: MutableState<Boolean>,

        ) : () -> Unit {

            override fun invoke() {

                // Compose recomposes every reader of this state after the write.
                showHelpPopup.value = false

            }

        }

    }

}
