/*
 * Turns a builtInToolsSection call with captured arguments into a no-argument composable function
 * object. The tools list comes last here, unlike in BuiltInToolsColumn.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.runtime.Composable

class BuiltInToolsSectionWrapper(
  private val allChecked: Boolean,
  private val onAllCheckedChange: (Boolean) -> Unit,
  private val onToolCheckedChange: (ToolItemData, Boolean) -> Unit,
  private val tools: List<ToolItemData>
) : @Composable
  () -> Unit {
  @Composable
  override fun invoke() {
    builtInToolsSection(allChecked, onAllCheckedChange, onToolCheckedChange, tools)
  }
}
