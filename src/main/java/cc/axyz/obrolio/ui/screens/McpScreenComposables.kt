/*
 * Provides reusable composable lambdas that an MCP server screen can pass into its button, dialog,
 * menu and icon slots, so each slot body is written once as a property. Lambdas with a RowScope
 * receiver fit button content slots that lay out children in a row. Plain lambdas fit text or icon
 * slots, and one takes a String so the caller chooses its label. The object holds no state: colors
 * come from the current MaterialTheme, from fixed black, or from uncheckedColor, read each time a
 * lambda composes.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Composables and slot content for supplementary McpScreen UI elements
 */
object McpScreenComposables {
    /**
     * The icon and text share uncheckedColor, and a 4dp spacer separates them. The icon is fixed
     * at 18dp to sit beside the 14sp text.
     */
    val learnMoreButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Info, "了解更多", Modifier.size(18.dp), uncheckedColor)
        Spacer(modifier = Modifier.width(4.dp))
        Text("了解更多", color = uncheckedColor, fontSize = 14.sp)
    }
    val refreshIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Refresh, "Refresh", tint = uncheckedColor)
    }
    val addButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Add, "添加", tint = MaterialTheme.colorScheme.onSurface)
        Spacer(modifier = Modifier.width(4.dp))
        Text("添加", color = MaterialTheme.colorScheme.onSurface)
    }
    /**
     * Confirm labels use fixed black instead of a theme color, so they look the same in light and
     * dark themes.
     */
    val confirmButtonLabel: @Composable RowScope.() -> Unit = {
        Text("确认", color = Color.Black)
    }
    val cancelOutlinedButtonLabel: @Composable RowScope.() -> Unit = {
        Text("取消", color = uncheckedColor)
    }
    val deleteConfirmationMessage: @Composable () -> Unit = {
        Text("你确定要删除这个MCP服务器吗？这将无法恢复。")
    }
    val settingsIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Settings, "Settings")
    }
    val editText: @Composable () -> Unit = {
        Text("编辑", color = MaterialTheme.colorScheme.onSurface)
    }
    /**
     * A null content description makes this icon, and the delete icon below, decorative to
     * accessibility services.
     */
    val editIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Edit, null)
    }
    val deleteText: @Composable () -> Unit = {
        Text("删除", color = MaterialTheme.colorScheme.onSurface)
    }
    val deleteIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Delete, null)
    }
    val addToAgentIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.AddCircleOutline, "Add to Agent")
    }
    val confirmTextButtonContent: @Composable RowScope.() -> Unit = {
        Text("确认", color = Color.Black)
    }
    val cancelOutlinedButtonContent: @Composable RowScope.() -> Unit = {
        Text("取消", color = uncheckedColor)
    }
    /**
     * The caller passes the label string, which is drawn in black.
     */
    val addToAgentConfirmButtonText: @Composable (String) -> Unit = {
        Text(it, color = Color.Black)
    }
    /**
     * This is a plain String, unlike its neighbours, so the caller renders it itself.
     */
    val addToAgentCancelText = "取消"
    val addToAgentText: @Composable () -> Unit = {
        Text("添加到智能体", color = MaterialTheme.colorScheme.onSurface)
    }
    /**
     * This composes McpScreen with enabled set to true. The next property differs only by passing
     * false.
     */
    val toggleEnabledContent: @Composable () -> Unit = {
        McpScreen(enabled = true)
    }
    val toggleDisabledContent: @Composable () -> Unit = {
        McpScreen(enabled = false)
    }
}
