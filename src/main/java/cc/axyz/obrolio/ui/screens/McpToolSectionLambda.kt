/*
 * Builds the MCP tools section: a header checkbox with a title, then one of two layouts. When
 * there are no servers it shows an introduction and an add button; otherwise it shows a link to
 * the MCP page and one row per server. All displayed state comes from constructor values, so the
 * section shows a change only after the caller recreates it with new values, and every user action
 * leaves through a callback. The header's checked flag is also passed to each server row as its
 * parent-enabled state.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The section never changes these constructor values itself; it reads them on each composition.
 */
internal class McpToolSectionLambda(
    private val mcpServers: List<McpServer>,
    private val onAddMcpServers: () -> Unit,
    private val onBrowseAndAddMcpServers: () -> Unit,
    private val checked: Boolean,
    private val onCheckedChange: (Boolean) -> Unit,
    private val onMcpServerCheckedChange: (McpServer, Boolean) -> Unit
) {
    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    operator fun invoke(p0: ColumnScope) {
        // Padding comes before background, so the 16dp margin stays outside the surfaceContainer
        // fill rather than inside it.
        Column(
            modifier = Modifier
                .padding(16.dp)
                .background(MaterialTheme.colorScheme.surfaceContainer),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A click reports the opposite of the shown state, for example true while checked
                // is false; the tick only moves once the caller supplies the new value.
                Checkbox(
                    checked = checked,
                    onCheckedChange = onCheckedChange,
                    colors = CheckboxDefaults.colors(
                        checkedColor = MaterialTheme.colorScheme.primary,
                        uncheckedColor = MaterialTheme.colorScheme.onSurfaceVariant,
                        checkmarkColor = MaterialTheme.colorScheme.onPrimary
                    )
                )
                Text(
                    text = "工具 - MCP",
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurface
                )
            }
            Spacer(Modifier.height(8.dp))
            // An empty list picks the introduction branch; a list of one or more servers picks the
            // browse link and the per-server rows.
            if (mcpServers.isEmpty()) {
                Text(
                    text = "什么是 MCP Servers?",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface
                )
                Text(
                    text = "Model Context Protocol (MCP) 允许大语言模型访问自定义工具和服务。MCP Servers 是支持该协议的服务，提供工具和功能来扩展智能体的能力。添加后，智能体会自动调用合适的工具完成任务。",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    lineHeight = 20.sp
                )
                Spacer(Modifier.height(12.dp))
                // This button calls onAddMcpServers, while the non-empty branch uses
                // onBrowseAndAddMcpServers, so the two add paths never appear together.
                Button(
                    onClick = onAddMcpServers,
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.secondaryContainer,
                        contentColor = MaterialTheme.colorScheme.onSecondaryContainer
                    ),
                    content = CreateAgentScreenSingletons.addMcpServersButtonLambda
                )
            } else {
                // Because clickable is applied before padding, the 4dp vertical padding is part of
                // the touch target, and the whole row, icon and text, calls
                // onBrowseAndAddMcpServers.
                Row(
                    modifier = Modifier
                        .clickable(
                            onClick = onBrowseAndAddMcpServers
                        )
                        .padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The content description gives accessibility services a label for the icon on
                    // its own.
                    Icon(
                        imageVector = Icons.Filled.Add,
                        contentDescription = "添加更多 MCP Servers",
                        tint = MaterialTheme.colorScheme.primary
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = "前往 MCP 页面，添加 MCP Servers",
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.Medium,
                        color = MaterialTheme.colorScheme.primary
                    )
                }
                Spacer(Modifier.height(12.dp))
                // Each row gets the section's checked flag as its parent-enabled state and a
                // callback that adds its own server, so switching the second server on calls
                // onMcpServerCheckedChange with that server and true.
                mcpServers.forEach { serverItem ->
                    mcpServerItemView(serverItem, checked) { isChecked ->
                        onMcpServerCheckedChange(
                            serverItem,
                            isChecked
                        )
                    }
                }
            }
        }
    }
}
