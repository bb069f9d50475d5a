/*
 * Shows the weather plugin settings as a card with a titled help section and three text fields.
 * The config is handled as immutable: each edit copies it with one field replaced and passes the
 * copy to onConfigChange. The caller must store that copy and recompose for the change to show.
 */
package cc.axyz.obrolio.ui.screens.server

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import cc.axyz.obrolio.ui.model.server.GetWeatherPluginConfig

// 天气插件设置面板
@Composable
fun WeatherSettings(
    config: GetWeatherPluginConfig,
    onConfigChange: (GetWeatherPluginConfig) -> Unit
) {
    Card {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // 链接颜色和文字颜色都使用主题色
            val linkColor = MaterialTheme.colorScheme.primary
            // The helper string goes to parseMarkdownLinks with the current URI handler. The
            // result becomes the annotated help text under the section title.
            val annotatedHelper = parseMarkdownLinks(
                config.helper,
                LocalUriHandler.current,
                linkColor = linkColor,
                pressedLinkColor = linkColor
            )
            SectionTitle(title = "Get Weather Plugin", helpText = annotatedHelper)

            // Each field reports a whole copy built from the config it was given. Edits made in
            // two fields both survive only if the caller passes back the latest copy each time.
            ConfigTextField(
                label = "API Host",
                value = config.apiHost,
                onValueChange = { onConfigChange(config.copy(apiHost = it)) }
            )
            ConfigTextField(
                label = "API Key",
                value = config.apiKey,
                onValueChange = { onConfigChange(config.copy(apiKey = it)) }
            )
            ConfigTextField(
                label = "Default Location",
                value = config.defaultLocation,
                onValueChange = { onConfigChange(config.copy(defaultLocation = it)) }
            )
        }
    }
}
