/*
 * Builds the server settings screen as a scrolling list whose fields show values read from a
 * RootConfig and pass every edit to the ServerConfigViewModel. The network fields and the auth
 * switch are always shown. The token rows and the add button appear only while auth is enabled.
 * Token rows reach the view model only by their position in the token list.
 */
package cc.axyz.obrolio.ui.screens.server

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import cc.axyz.obrolio.ui.model.server.RootConfig
import cc.axyz.obrolio.ui.model.server.ServerConfigViewModel

/**
 * Returns the content as a lambda over PaddingValues instead of drawing it directly, so a caller
 * can hand it to a slot that supplies insets. Those insets are applied first, then 16dp on each
 * side, and the 72dp bottom content padding leaves room below the last item.
 */
@Composable
internal fun ServerSettingsContent(
    config: RootConfig,
    viewModel: ServerConfigViewModel
): @Composable (PaddingValues) -> Unit = { paddingValues: PaddingValues ->
    LazyColumn(
        modifier = Modifier
            .padding(paddingValues)
            .padding(horizontal = 16.dp),
        contentPadding = PaddingValues(bottom = 72.dp)
    ) {
        // Network Section
        item {
            SectionTitle("Network")
            TextFieldSetting(
                "IP Address",
                config.server.ip,
                viewModel::updateServerIp
            )
            // Port is stored as a number and shown through toString, and KeyboardType.Number only
            // chooses which keyboard is offered.
            TextFieldSetting(
                "Port",
                config.server.port.toString(),
                viewModel::updateServerPort,
                keyboardType = KeyboardType.Number
            )
            TextFieldSetting(
                "Websocket URL",
                config.server.websocket,
                viewModel::updateServerWebsocket
            )
        }

        item {
            HorizontalDivider(modifier = Modifier.padding(vertical = 16.dp))
        }

        // Authentication Section
        item {
            SectionTitle("Authentication")
            SwitchSetting(
                "Enable Auth",
                config.server.auth.enabled,
                viewModel::updateAuthEnabled
            )
        }

        // This check runs while the list content is built, so turning auth off removes the token
        // items entirely and turning it on builds them again from config.
        if (config.server.auth.enabled) {
            item {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text("Tokens", style = MaterialTheme.typography.titleMedium)
                }
            }

            // With no item key, rows are matched by position, and each remember keyed on viewModel
            // and index lets a row keep its callbacks across recompositions. The callbacks hold
            // only the index: after removeToken(1) on three tokens, the token that was at 2 moves
            // to 1 and is then edited through index 1.
            itemsIndexed(config.server.auth.tokens) { index, token ->
                AuthTokenItem(
                    token = token,
                    onTokenChange = remember(viewModel, index) { { value -> viewModel.updateToken(index, value) } },
                    onNameChange = remember(viewModel, index) { { value -> viewModel.updateTokenName(index, value) } },
                    onDelete = remember(viewModel, index) { { viewModel.removeToken(index) } }
                )
            }

            // The click lambda is remembered against viewModel alone, because adding a token needs
            // no index.
            item {
                Button(
                    onClick = remember(viewModel) { { viewModel.addToken() } },
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)
                ) {
                    Icon(Icons.Default.Add, contentDescription = "Add")
                    Spacer(Modifier.width(8.dp))
                    Text("Add Token")
                }
            }
        }
    }
}
