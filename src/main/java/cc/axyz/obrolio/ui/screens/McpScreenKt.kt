/*
 * Builds the Compose screen that lists MCP servers, with dialogs for deleting a server and for
 * choosing agents for a server. McpScreen collects server and custom-agent lists from
 * McpServerViewModel and passes them, with its remembered dialog-target states, to the list and
 * top-bar helpers. Helpers that receive those states can set them. When the delete target or
 * add-to-agent target holds a server, the matching dialog is composed after the Scaffold. Each
 * server card shows an action row, then a height-bounded scrolling list of its tools, or an error
 * line when the server returned no tools. The top-level colours tie checkbox, icon, button and
 * error styling together.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cc.axyz.obrolio.ui.model.AgentItem
import cc.axyz.obrolio.ui.model.McpServerItem
import cc.axyz.obrolio.ui.model.McpServerViewModel
import cc.axyz.obrolio.ui.model.McpTool

// Example data
val sampleTools = listOf(
    McpTool("tool1", "get_current_time", "Get current Time"),
    McpTool("tool2", "another_tool_example", "This is another example tool description for testing purposes.")
)

/**
 * McpScreen passes this list to AddToAgentDialog as the built-in agents. Inside AddToAgentDialog,
 * the parameter of the same name hides it.
 */
val builtInAgents = listOf(
    AgentItem(
        id = "agent1",
        name = "Builder with MCP",
        iconUrl = "placeholder_builder.png", // 替换为实际的图片URL或资源
        isBuiltIn = true
    )
    // 可以根据需要添加更多内置体
)

/**
 * Used for an unchecked agent checkbox.
 */
val uncheckedColor = Color(0xFFA0A0B0)
/**
 * Used for a checked checkbox, for the background of a built-in agent's icon, and for confirm
 * buttons.
 */
val enabledColor = Color(0xFFF9A825)
/**
 * Used for the background of a non-built-in agent's icon.
 */
val disabledColor = Color(0xFF4CAF50)
/**
 * Used for the message shown when a server returned no tools.
 */
val errorColor = Color(0xFFF44336)
/**
 * The status colour of a server that failed to start or is disabled.
 */
val warningColor = Color(0xFFFF9800)
val DeleteActionColor = enabledColor // the delete dialog's confirm button, as the other confirm buttons
val OutlineBorderColor = uncheckedColor // the delete dialog's cancel border, as its label

/**
 * Tapping anywhere on the row and tapping the checkbox both call onToggle. The checkbox ignores
 * the new value it is given, so the checked state always comes from the caller's isSelected.
 */
@Suppress("CyclomaticComplexMethod", "LongMethod")
@Composable
fun AgentSelectionRow(
    agent: AgentItem,
    isSelected: Boolean,
    onToggle: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onToggle)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Checkbox(
            checked = isSelected,
            onCheckedChange = { onToggle() },
            colors = CheckboxDefaults.colors(
                checkedColor = enabledColor,
                uncheckedColor = uncheckedColor,
                checkmarkColor = Color.Black // Color of the checkmark itself
            )
        )
        Spacer(modifier = Modifier.width(8.dp))
        // At 20.dp, AgentIcon sets the initial's font size to 10.sp.
        AgentIcon(agent = agent, size = 20.dp)
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = agent.name,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 14.sp
        )
    }
}

/**
 * 代理的圆形图标，显示代理名称的第一个字符
 * @param agent 代理
 * @param size 图标尺寸
 */
@Composable
fun AgentIcon(
    agent: AgentItem,
    size: Dp
) {
    val context = LocalContext.current
    when (agent.name) {
        "Builder with MCP" -> Unit
        "测试" -> Unit
    }
    // The fill is 70% opaque: enabledColor when the agent is built in, disabledColor otherwise. A
    // 1.dp ring in the theme background colour outlines the circle.
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background((if (agent.isBuiltIn) enabledColor else disabledColor).copy(alpha = 0.7f))
            .border(1.dp, MaterialTheme.colorScheme.background, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        val name = agent.name
        // 取名称的第一个字符；以零宽连接符开头时连带取下一个字符
        val initial = if (name.isEmpty()) {
            ""
        } else {
            // This works by code point, not by char. For a name starting with a character outside
            // the Basic Multilingual Plane, charCount is 2, so substring(0, 2) keeps the surrogate
            // pair whole. For "Builder with MCP", charCount is 1 and the result is "B".
            val firstCodePoint = name.codePointAt(0)
            val charCount = Character.charCount(firstCodePoint)
            // The length check makes sure a character follows the joiner before
            // codePointAt(charCount) reads it. A name made of only 0x200D falls to the else branch
            // and shows just that character.
            if (firstCodePoint == 0x200D && name.length > charCount) {
                name.substring(0, charCount + Character.charCount(name.codePointAt(charCount)))
            } else {
                name.substring(0, charCount)
            }
        }
        // The font size is half the icon size as a number: size 20.dp gives 10.sp.
        Text(
            text = initial,
            color = Color.White,
            fontSize = (size.value / 2).sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * The dialog owns the selection while it is open, and onConfirm receives the final set of agent
 * IDs. Cancel and dismissing outside the dialog both call onDismiss without passing the selection
 * back.
 */
@Suppress("CyclomaticComplexMethod", "LongMethod")
@Composable
fun AddToAgentDialog(
    item: McpServerItem, // The item being added to agents
    builtInAgents: List<AgentItem>,
    customAgents: List<AgentItem>,
    initiallySelectedAgentIds: Set<String>, // IDs of agents initially selected
    onDismiss: () -> Unit,
    onConfirm: (selectedAgentIds: Set<String>) -> Unit
) {
    // remember has no key, so the state keeps the first initiallySelectedAgentIds for as long as
    // the dialog stays in composition, and later changes to that argument are not seen.
    // AgentSelectionDialogContent receives the state itself, so it can change it.
    val currentSelectedAgentIds = remember { mutableStateOf(initiallySelectedAgentIds) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = { onConfirm(currentSelectedAgentIds.value) },
                colors = ButtonDefaults.buttonColors(containerColor = enabledColor, contentColor = Color.Black)
            ) {
                McpScreenComposables.addToAgentConfirmButtonText("确认")
            }
        },
        dismissButton = {
            OutlinedButton(onClick = onDismiss) {
                Text(McpScreenComposables.addToAgentCancelText)
            }
        },
        title = {
            McpScreenComposables.addToAgentText()
        },
        text = {
            AgentSelectionDialogContent(builtInAgents, customAgents, currentSelectedAgentIds)
        },
        shape = RoundedCornerShape(12.dp),
        containerColor = MaterialTheme.colorScheme.surfaceContainer,
    )
}

/**
 * 删除MCP服务的确认对话框
 * @param onDismissRequest 取消
 * @param onConfirm 确认删除
 * @param mcpServerItem 待删除的MCP服务
 */
@Composable
fun DeleteMcpServerDialog(
    onDismissRequest: () -> Unit,
    onConfirm: () -> Unit,
    mcpServerItem: McpServerItem,
    isEnabled: Boolean
) {
    // Cancel and dismissing outside the dialog both call onDismissRequest. Only the confirm button
    // calls onConfirm. The title shows the server's name.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text("确认")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismissRequest) {
                Text("取消")
            }
        },
        title = {
            Text(mcpServerItem.name)
        },
        text = {
            Text("确认删除该MCP服务？")
        },
        shape = RoundedCornerShape(12.dp),
        containerColor = MaterialTheme.colorScheme.surfaceContainer,
    )
}

/**
 * 代理集合中的 MCP 工具项
 * @param item 工具项
 * @param onEdit 编辑工具项
 * @param onEnable 启用或禁用
 * @param onDelete 删除
 */
@Suppress("CyclomaticComplexMethod", "LongMethod")
@Composable
fun McpListItem(
    item: McpServerItem,
    onUpdateAgents:(List<AgentItem>)->Unit,
    onEdit: () -> Unit,
    onEnable: () -> Unit,
    onDelete: () -> Unit,
    onShowAddToAgentDialog:(McpServerItem)->Unit
) {
    // 添加或移除至代理的操作菜单
    val addToAgentMenuExpanded = remember { mutableStateOf(false) }
    // 展示代理列表对话框
    val showAgentSelectionDialog = remember { mutableStateOf(false) }

    // McpListItemContent returns a function that the card's column scope is passed to with
    // invoke(this), so the action row lays out inside the card above the tools.
    Card(
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh.copy(alpha = 0.8f)),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        // 操作行
        McpListItemContent(
            addToAgentMenuExpanded,
            item,
            showAgentSelectionDialog,
            onEdit,
            onEnable,
            onDelete,
            onShowAddToAgentDialog
        ).invoke(this)

        // Expandable Tools Section
        AnimatedVisibility(
            // 默认展开
            visible = true
        ) {
            // 工具过多的话进行垂直滚动 (bounded: the list row gives an unbounded height, in which a
            // scrolling column cannot be measured)
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp, )
                    .heightIn(max = 200.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ){
                // For an empty tool list only this error line appears, because the forEach below
                // then draws nothing.
                if (item.tools.size==0){
                    AutoScrollingTextItem("该MCP没有返回工具，MCP功能不可用。") {
                        // The 50.dp end padding is part of the Text given to
                        // AutoScrollingTextItem.
                        Text(
                            text = "Error: 该MCP没有返回工具，MCP功能不可用。",
                            fontSize = 11.sp,
                            color = errorColor,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(start = 0.dp, top = 8.dp, bottom = 8.dp, end = 50.dp)
                        )
                    }
                }
                    // Each tool is rebuilt as an McpTool from its id, title and description, the
                    // form ToolItem takes.
                    item.tools.forEach { tool ->
                        ToolItem(McpTool(tool.id, tool.title, tool.description))
                    }
                }
        }
    }
}

/** 本地MCP集合界面
 * @param onNavigateAction 顶部栏按钮的导航回调
 */
@Suppress("CyclomaticComplexMethod", "LongMethod")
@Composable
fun McpScreen(
    mcpServerViewModel: McpServerViewModel = remember { McpServerViewModel(true) },
    onNavigateAction: (String, Any?) -> Unit = { _, _ -> },
    enabled: Boolean = true,
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED. The
    // server list goes to McpServerListContent.
    val mcpServers = mcpServerViewModel.serversFlow.collectAsStateWithLifecycle()
    // These agents become the custom-agent list in AddToAgentDialog.
    val agents = mcpServerViewModel.itemsFlow.collectAsStateWithLifecycle()
    // 正在添加的代理
    val currentlyAddingAgent = remember { mutableStateOf<McpServerItem?>(null) }
    // 对话框里已勾选的代理列表
    val clickedAgent = remember { mutableStateOf(emptySet<String>()) }

    // Passed to McpServerListContent along with the other remembered states.
    val currentlyEditing = remember { mutableStateOf<McpServerItem?>(null) }

    // 待删除的MCP
    val itemToDelete = remember { mutableStateOf<McpServerItem?>(null) }
    // McpScreenContent returns a composable function, which is called at once to draw the top bar.
    Scaffold(
        topBar = {
            // 主界面的导航栏
            McpScreenContent(onNavigateAction, mcpServerViewModel)()

        },
        containerColor = MaterialTheme.colorScheme.background,
        content = { paddingValues ->
            McpServerListContent(
                paddingValues,
                mcpServerViewModel,
                enabled,
                mcpServers,
                currentlyEditing,
                itemToDelete,
                clickedAgent,
                currentlyAddingAgent
            )
        }
    )
    // 确认删除对话框
    if (itemToDelete.value != null) {
        // The value is read again with !! in the same composition that passed the null check
        // above. Both callbacks receive the itemToDelete state itself rather than its value.
        DeleteMcpServerDialog(
            onDismissRequest = ClearDeleteTargetAction(itemToDelete),
            onConfirm = ConfirmDeleteMcpServerAction(mcpServerViewModel, itemToDelete),
            mcpServerItem = itemToDelete.value!!,
            isEnabled = enabled
        )
    }
    // 添加或删除至代理
    currentlyAddingAgent.value?.let { item ->
        AddToAgentDialog(
            item = item,
            builtInAgents = builtInAgents,
            customAgents = agents.value,
            initiallySelectedAgentIds = clickedAgent.value,
            onDismiss = ClearAddToAgentTargetAction(currentlyAddingAgent),
            // The confirm printed only "添加/删除至代理无实际效果，故没有实现"; AddToolToAgentsAction does it.
            onConfirm = AddToolToAgentsAction(item, mcpServerViewModel, currentlyAddingAgent)
        )
    }
}

/**
 * The name and description sit at opposite ends of the row with an 8.dp spacer between them. Each
 * is drawn inside AutoScrollingTextItem.
 */
@Composable
fun ToolItem(tool: McpTool) {
    // 工具名称、描述 工具的局部背景
    Row (
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 小卡片中的工具名称
        AutoScrollingTextItem(tool.name) {
            // ToolNameScrollText returns a function, which is called with the argument
            // AutoScrollingTextItem hands to this lambda. ToolDescriptionScrollText below is used
            // the same way.
            ToolNameScrollText(tool)(it)
        }

        Spacer(modifier = Modifier.width(8.dp))

        // 小卡片中的工具描述
        AutoScrollingTextItem(tool.description) {
            ToolDescriptionScrollText(tool)(it)
        }
    }
}
