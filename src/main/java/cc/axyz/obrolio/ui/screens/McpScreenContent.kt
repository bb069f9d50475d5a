/*
 * Draws the header of the MCP screen: a title row with a documentation button, then an "MCP
 * Servers" row with a refresh button and an add button. The class keeps a navigation callback and
 * a view model. Each click only forwards to one of them or to the platform URI handler, and no
 * state is read or kept here. Icon and button contents are prebuilt lambdas taken from
 * McpScreenComposables.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.axyz.obrolio.ui.model.McpServerViewModel

@Suppress("ktlint:standard:function-naming")
class McpScreenContent(
    private val onNavigateAction: (String, Any?) -> Unit,
    private val viewModel: McpServerViewModel,
) {
    @Composable
    operator fun invoke() {
        // Read from the composition local during composition, so the documentation button opens
        // through whatever handler the surrounding tree provides.
        val uriHandler = LocalUriHandler.current
        // The column fills the width and sits below the status bar through statusBarsPadding. It
        // also has a further 16dp inset on every side.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // SpaceBetween pushes the title to the start edge and the documentation button to the
            // end edge.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "MCP",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                )

                // Opens a fixed external documentation address through uriHandler. The button
                // label comes from McpScreenComposables.
                TextButton(
                    onClick = {
                        uriHandler.openUri("https://docs.trae.com.cn/ide/model-context-protocol")
                    },
                    content = McpScreenComposables.learnMoreButtonContent,
                )
            }

            Spacer(modifier = Modifier.height(16.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "MCP Servers",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Medium,
                )

                // Groups refresh and add so the outer SpaceBetween treats them as one end-aligned
                // block instead of spreading three children apart.
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Refresh is handed entirely to the view model; this class observes none of
                    // its state.
                    IconButton(
                        onClick = { viewModel.refresh() },
                        content = McpScreenComposables.refreshIcon,
                    )

                    Spacer(modifier = Modifier.width(8.dp))

                    // Asks for navigation by the route name "mcp_market" with a null argument; the
                    // callback's owner decides what that route shows.
                    Button(
                        onClick = { onNavigateAction("mcp_market", null) },
                        shape = RoundedCornerShape(8.dp),
                        colors =
                            ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                                contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
                            ),
                        content = McpScreenComposables.addButtonContent,
                    )
                }
            }
        }
    }
}
