/*
 * Renders a settings form for the ChinaNews plugin config and keeps no state of its own. Each edit
 * builds a new config with copy and passes it to onConfigChange, so the caller must store that
 * value and recompose with it, or the fields will not show what was typed. Three category fields
 * read and write fixed keys in categoryUrls.
 */
package cc.axyz.obrolio.ui.screens.server

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import cc.axyz.obrolio.ui.model.server.GetNewsFromChinanewsPluginConfig

@Composable
fun ChinaNewsSettingsColumn(
    config: GetNewsFromChinanewsPluginConfig,
    onConfigChange: (GetNewsFromChinanewsPluginConfig) -> Unit
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        SectionTitle(
            title = "Get News (ChinaNews)",
            helpText = parseMarkdownLinks(
                config.helper,
                LocalUriHandler.current,
                MaterialTheme.colorScheme.primary,
                MaterialTheme.colorScheme.primary
            )
        )
        ConfigTextField(label = "Default RSS URL",
            value = config.defaultRssUrl,
            onValueChange = { onConfigChange(config.copy(defaultRssUrl = it)) }
        )
        
        Text(
            text = "Category URLs:",
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(top = 8.dp)
        )
        
        // A missing key shows as an empty field. An edit copies the map before putting the key, so
        // any other entries are kept, and clearing the field stores an empty string rather than
        // removing the key.
        ConfigTextField(label = "Society",
            value = config.categoryUrls["society"] ?: "",
            onValueChange = {
                val newMap = config.categoryUrls.toMutableMap().apply { put("society", it) }
                onConfigChange(config.copy(categoryUrls = newMap))
            }
        )
        ConfigTextField(label = "World",
            value = config.categoryUrls["world"] ?: "",
            onValueChange = {
                val newMap = config.categoryUrls.toMutableMap().apply { put("world", it) }
                onConfigChange(config.copy(categoryUrls = newMap))
            }
        )
        // Same copy-and-put pattern as society, under the finance key.
        ConfigTextField(label = "Finance",
            value = config.categoryUrls["finance"] ?: "",
            onValueChange = {
                val newMap = config.categoryUrls.toMutableMap().apply { put("finance", it) }
                onConfigChange(config.copy(categoryUrls = newMap))
            }
        )
    }
}
