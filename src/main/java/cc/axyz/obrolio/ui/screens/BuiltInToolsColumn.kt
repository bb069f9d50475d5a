/*
 * Draws a built-in tools panel: a header row with a master checkbox and title, then one checkbox
 * row per tool, with dividers between rows. The master checkbox writes its value into every tool's
 * isChecked state. Each row writes only its own state, then recomputes whether all tools are
 * checked. The object serves as a composable ColumnScope lambda and ignores the scope it receives.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class BuiltInToolsColumn(
  private val tools: List<ToolItemData>,
  private val allChecked: Boolean,
  private val onAllCheckedChange: (Boolean) -> Unit,
  private val onToolCheckedChange: (ToolItemData, Boolean) -> Unit
) : @Composable
  (ColumnScope) -> Unit {
  @Composable
  override fun invoke(p1: ColumnScope) {
    Column(Modifier.padding(vertical = 8.dp)
      .background(MaterialTheme.colorScheme.surfaceContainer)) {
      Row(Modifier.fillMaxWidth()
        .padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(allChecked, { checked ->
          tools.forEach {
            it.isChecked.value = checked
          }
          onAllCheckedChange(checked)
        }, colors = CheckboxDefaults.colors(MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.onSurfaceVariant, MaterialTheme.colorScheme.onPrimary))
        Text("工具 - 内置", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface)
      }
      tools.forEachIndexed {i, tool ->
        ToolCheckboxRowWrapper(tool, {
          tool.isChecked.value = it
          // On an empty list, all() returns true. Example: with three tools, two checked and
          // allChecked false, checking the third makes this true, so onAllCheckedChange(true)
          // fires.
          val allToolsChecked = tools.all { toolData -> toolData.isChecked.value }
          // The master callback fires only when the computed state differs from allChecked, so it
          // is not called again for a value it already has.
          if (!allToolsChecked && allChecked) {
            onAllCheckedChange(false)
          } else if (allToolsChecked && !allChecked) {
            onAllCheckedChange(true)
          }
          onToolCheckedChange(tool, it)
        })()
        // Dividers go only between rows: with three tools, indices 0 and 1 get one and the last
        // does not.
        if (i < tools.size - 1) {
          HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.outline.copy(alpha = 0.5f))
        }
      }
    }
  }
}
