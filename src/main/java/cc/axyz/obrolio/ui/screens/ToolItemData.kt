package cc.axyz.obrolio.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.vector.ImageVector

/** Tool data class with its own state */
data class ToolItemData(
    val title: String,
    val description: String,
    val icon: ImageVector,
    val isChecked: MutableState<Boolean> // Use MutableState type
)
