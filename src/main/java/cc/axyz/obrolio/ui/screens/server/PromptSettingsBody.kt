/*
 * Lays out the system-prompt editing body as a column with a section title and one multiline text
 * field. The field shows the prompt from the RootConfig passed in, and each edit goes to the view
 * model's updatePrompt. Typed text therefore appears only once a config holding the new prompt
 * reaches this body.
 */
package cc.axyz.obrolio.ui.screens.server

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cc.axyz.obrolio.ui.model.server.RootConfig
import cc.axyz.obrolio.ui.model.server.ServerConfigViewModel

class PromptSettingsBody(
    private val config: RootConfig,
    private val viewModel: ServerConfigViewModel,
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(paddingValues: PaddingValues) {
        val prompt = config.prompt
        // imePadding comes first, so the keyboard inset is applied before the caller's padding and
        // then the 16dp inner margin.
        Column(
            modifier =
                Modifier
                    .imePadding()
                    .padding(paddingValues)
                    .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            SectionTitle("System Prompt")
            // weight(1f) lets the field take the column's remaining height below the title, and
            // maxLines caps its growth at 100 lines.
            TextFieldSetting(
                label = "Edit Prompt",
                value = prompt,
                onValueChange = viewModel::updatePrompt,
                modifier =
                    Modifier
                        .weight(1f),
                multiline = true,
                maxLines = 100,
            )
        }
    }
}
