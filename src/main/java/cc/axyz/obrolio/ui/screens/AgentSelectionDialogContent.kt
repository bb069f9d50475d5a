/*
 * Renders a column of selectable agent rows in two groups, built-in first and then custom, and
 * each group with its heading appears only when its list is non-empty. The set of selected ids
 * lives in the caller-owned MutableState, which both groups share. Each row reads that set to
 * decide whether it shows as selected. A click writes a new set with that id added or removed, so
 * the caller sees the change and the rows recompose.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.axyz.obrolio.ui.model.AgentItem

/** 智能体选择弹窗的内容列表（内置 + 自定义）。 */
@Composable
fun AgentSelectionDialogContent(
    builtInAgents: List<AgentItem>,
    customAgents: List<AgentItem>,
    selectedAgentIds: MutableState<Set<String>>
) {
    Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        if (builtInAgents.isNotEmpty()) {
            Text(text = "内置智能体", color = uncheckedColor, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(8.dp))
            builtInAgents.forEach { agent ->
                val isSelected = selectedAgentIds.value.contains(agent.id)
                // 点击时切换该智能体在已选集合中的状态
                val onToggle: () -> Unit = remember(agent) {
                    {
                        // The lambda is remembered per agent only, yet it reads
                        // selectedAgentIds.value at click time rather than the captured
                        // isSelected, so it still toggles correctly after the selection changes.
                        selectedAgentIds.value = if (selectedAgentIds.value.contains(agent.id)) {
                            // Set minus and plus build new sets, for example {"a","b"} minus "a"
                            // gives {"b"}, and assigning that new value is what updates the state.
                            selectedAgentIds.value - agent.id
                        } else {
                            selectedAgentIds.value + agent.id
                        }
                    }
                }
                AgentSelectionRow(agent = agent, isSelected = isSelected, onToggle)
            }
            // This 16dp gap separates the groups and appears only when the built-in group is
            // shown.
            Spacer(modifier = Modifier.height(16.dp))
        }
        if (customAgents.isNotEmpty()) {
            Text(text = "自定义智能体", color = uncheckedColor, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(8.dp))
            // Both groups write to one id set, so an id that appears in both lists toggles both
            // rows together.
            customAgents.forEach { agent ->
                val isSelected = selectedAgentIds.value.contains(agent.id)
                // 点击时切换该智能体在已选集合中的状态
                val onToggle: () -> Unit = remember(agent) {
                    {
                        selectedAgentIds.value = if (selectedAgentIds.value.contains(agent.id)) {
                            selectedAgentIds.value - agent.id
                        } else {
                            selectedAgentIds.value + agent.id
                        }
                    }
                }
                AgentSelectionRow(agent = agent, isSelected = isSelected, onToggle)
            }
        }
    }
}
