/*
 * Shows a single text field for the NewsNow plugin's URL. Each edit builds a copy of the config
 * with only url replaced and passes it to onConfigChange, so the displayed value changes only
 * after the caller supplies the updated config.
 */
package cc.axyz.obrolio.ui.screens.server

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cc.axyz.obrolio.ui.model.server.GetNewsFromNewsnowPluginConfig

@Composable
fun NewsNowSettingsContent(
    config: GetNewsFromNewsnowPluginConfig,
    onConfigChange: (GetNewsFromNewsnowPluginConfig) -> Unit
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        SectionTitle(title = "Get News (NewsNow)")
        ConfigTextField(
            label = "API URL",
            value = config.url,
            onValueChange = { onConfigChange(config.copy(url = it)) }
        )
    }
}
