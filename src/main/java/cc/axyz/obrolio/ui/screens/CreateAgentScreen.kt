/*
 * Builds the form that creates or edits an agent from AgentViewModel's agent, avatar and server
 * flows. createAgentScreen copies the agent into local editable states once and decides whether
 * the agent is new. It then hands those states to the top bar, bottom bar and body composables.
 * The other functions draw pieces of the form: the avatar and name field, the prompt field with
 * its full-screen editor dialog, the memory field, the MCP and built-in tool sections and their
 * rows, the tools header and the bottom buttons. Length limits are applied in each field's change
 * handler.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import android.graphics.BitmapFactory
import cc.axyz.obrolio.tools.mcp.McpAgentRegistry
import cc.axyz.obrolio.ui.model.AgentViewModel
import java.io.File

// 创建/编辑智能体页面
@Composable
fun createAgentScreen(
    viewModel: AgentViewModel = remember { AgentViewModel() },
    onNavigateAction: (String, Any?) -> Unit = { _, _ -> },
    builtInTools: List<ToolItemData> = emptyList()
) {
    // These are collected with the lifecycle, so collection pauses while the screen is below
    // STARTED. Their first values seed the local states below.
    val agentData = viewModel.agentStateFlow.collectAsStateWithLifecycle()
    val avatarFile = viewModel.avatarFileFlow.collectAsStateWithLifecycle()
    val mcpServersList = viewModel.serverListFlow.collectAsStateWithLifecycle()
    // An agent that was never saved has no id yet.
    val isCreate = remember { agentData.value.id.isEmpty() }
    // remember has no keys, so the agent is read only on first composition. A later emission of
    // agentStateFlow does not reset the edited name, prompt or memory.
    val agentName = remember { mutableStateOf(agentData.value.name) }
    val prompt = remember { mutableStateOf(agentData.value.prompt) }
    // A null memory becomes an empty string, so the text field always has a value.
    val memory = remember { mutableStateOf(agentData.value.memory ?: "") }
    // Unlike its neighbours, this state is saveable and survives activity recreation. MCP starts
    // switched on only when the agent already has tools.
    val mcpOverallEnabled = rememberSaveable { mutableStateOf(agentData.value.tools.isNotEmpty()) }
    // This is true only when at least one built-in tool exists and every one is checked. An empty
    // list gives false instead of the true that all() returns for an empty list.
    val toolBuiltInChecked = remember { mutableStateOf(builtInTools.isNotEmpty() && builtInTools.all { it.isChecked.value }) }
    // Same rules as AgentNameStatus: a name is needed, and a new agent may not reuse one.
    val createAble = agentName.value.isNotEmpty() &&
        !(isCreate && McpAgentRegistry.agents.containsKey(agentName.value))

    // Arguments are passed by position. The body gets the limits 20 for the name and 2000 each for
    // prompt and memory, and the bottom bar gets createAble and the edited states.
    Scaffold(
        topBar = { CreateAgentTopBar(isCreate, viewModel).invoke() },
        bottomBar = {
            CreateAgentScreenContent(
                createAble, isCreate, builtInTools, agentData, agentName, prompt, memory,
                mcpServersList, mcpOverallEnabled, viewModel
            )()
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { paddingValues ->
        CreateAgentBody(
            20, isCreate, agentName, avatarFile, viewModel, 2000, prompt, 2000, memory,
            onNavigateAction, agentData, mcpOverallEnabled, mcpServersList, builtInTools,
            toolBuiltInChecked
        )(paddingValues)
    }
}

// 头像与名称输入
@Composable
fun agentAvatarAndNameInput(
    agentName: String,
    maxLength: Int,
    isEditMode: Boolean,
    avatarFile: File?,
    onValueChanged: (String) -> Unit,
    onSave: () -> Unit
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The avatar opens the picker; without an image file it shows the name's first letter.
        val bitmap = remember(avatarFile, avatarFile?.lastModified()) {
            // lastModified is part of the key, so a new image written to the same path is decoded
            // again. A missing file or an image that cannot be decoded gives null, which shows the
            // letter instead.
            avatarFile?.takeIf { it.exists() }?.let { BitmapFactory.decodeFile(it.path) }
        }
        Column(
            modifier = Modifier
                .size(64.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.primaryContainer)
                .clickable(onClick = onSave),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            if (bitmap != null) {
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = agentName,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            } else {
                // take(1) of an empty name gives an empty string, so the circle stays blank until
                // a name is typed.
                Text(
                    text = agentName.take(1),
                    style = MaterialTheme.typography.titleLarge,
                    color = MaterialTheme.colorScheme.onPrimaryContainer
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        OutlinedTextField(
            value = agentName,
            onValueChange = NameLengthLimitFilter(maxLength, onValueChanged),
            modifier = Modifier.weight(1f),
            label = { Text("名称") },
            singleLine = true,
            supportingText = { Column { AgentNameStatus(agentName, isEditMode, maxLength)() } }
        )
    }
}

// 提示词输入，可打开全屏编辑
@Composable
fun promptInput(
    prompt: String,
    maxLength: Int,
    modifier: Modifier = Modifier,
    onValueChanged: (String) -> Unit
) {
    // This is remember, not rememberSaveable, so an open editor is not reopened after the activity
    // is recreated.
    val showFullScreenEditor = remember { mutableStateOf(false) }
    OutlinedTextField(
        value = prompt,
        onValueChange = PromptLengthLimiter(maxLength, onValueChanged),
        modifier = modifier.fillMaxWidth().height(200.dp),
        label = { Text("提示词") },
        placeholder = CreateAgentScreenSingletons.promptHintLambda,
        trailingIcon = { FullScreenEditorButton(showFullScreenEditor)() },
        supportingText = { PromptLengthCounter(prompt, maxLength)() }
    )
    // The dialog gets the same onValueChanged callback as the inline field, plus an action holding
    // the flag it clears to close.
    if (showFullScreenEditor.value) {
        PromptInputDialogContent(prompt, maxLength, onValueChanged, CloseFullScreenEditorAction(showFullScreenEditor))
    }
}

@Composable
fun fullScreenPromptEditorDialog(
    initialText: String,
    maxLength: Int,
    onTextChanged: (String) -> Unit,
    onDismiss: () -> Unit
) {
    val focusRequester = remember { FocusRequester() }
    // Turning the platform default width off lets the dialog content span the whole screen width
    // instead of the standard dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        FullScreenPromptEditorDialogContent(initialText, maxLength, onDismiss, onTextChanged, focusRequester)
        // The same FocusRequester goes both to the dialog content and to RequestFocusEffect, which
        // ties the focus request to this dialog's editor.
        RequestFocusEffect(focusRequester)
    }
}

// 短期记忆输入
@Composable
fun memoryInput(
    memory: String,
    maxLength: Int,
    onMemoryChanged: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Over-long input is dropped whole, not cut. With maxLength 2000, a paste that would make 2001
    // characters leaves the text unchanged.
    OutlinedTextField(
        value = memory,
        onValueChange = { if (it.length <= maxLength) onMemoryChanged(it) },
        modifier = modifier.fillMaxWidth().height(160.dp),
        label = CreateAgentScreenSingletons.shortTermMemoryLabelLambda,
        trailingIcon = { MemoryClearButtonContent(onMemoryChanged)() },
        supportingText = { MemoryCounterText(memory, maxLength)() }
    )
}

// 工具 - MCP
@Composable
fun mcpToolSection(
    isOverallMcpEnabled: Boolean,
    onOverallSwitchChanged: (Boolean) -> Unit,
    mcpServerList: List<McpServer>,
    onMcpServerSwitchChanged: (McpServer, Boolean) -> Unit,
    onAddMcpServerClick: () -> Unit,
    onMcpServerItemClick: () -> Unit
) {
    Column {
        // McpToolSectionLambda runs in this Column's scope, so whatever it draws stacks
        // vertically.
        McpToolSectionLambda(
            mcpServerList, onAddMcpServerClick, onMcpServerItemClick, isOverallMcpEnabled,
            onOverallSwitchChanged, onMcpServerSwitchChanged
        ).invoke(this)
    }
}

@Composable
fun mcpServerItemView(server: McpServer, parentMcpEnabled: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // When MCP is switched off as a whole, both the row click and the checkbox are disabled, so
    // single servers cannot be toggled.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = parentMcpEnabled, onClick = ServerToggleAction(onCheckedChange, server))
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(server.icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(8.dp))
        Text(server.name, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface)
        // The box keeps no state of its own and shows server.isEnabled. A click becomes visible
        // only after the caller supplies a server with the new value.
        Checkbox(
            checked = server.isEnabled,
            onCheckedChange = CheckedChangeHandler(onCheckedChange),
            enabled = parentMcpEnabled
        )
    }
}

// 工具 - 内置
@Composable
fun builtInToolsSection(
    isBuiltInToolsEnabled: Boolean,
    onBuiltInToolsSwitchChanged: (Boolean) -> Unit,
    onBuiltInToolItemSwitchChanged: (ToolItemData, Boolean) -> Unit,
    builtInTools: List<ToolItemData>
) {
    Column {
        // As in the MCP section, this column's scope is passed in so the built-in tool rows stack
        // vertically.
        BuiltInToolsColumn(builtInTools, isBuiltInToolsEnabled, onBuiltInToolsSwitchChanged, onBuiltInToolItemSwitchChanged)(this)
    }
}

@Composable
fun toolListItem(tool: ToolItemData, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(tool.icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            Text(tool.title, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurface)
            Text(tool.description, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // isChecked is read as Compose state, so a change to it redraws this row.
        Checkbox(checked = tool.isChecked.value, onCheckedChange = CheckedChangeHandler(onCheckedChange))
    }
}

@Composable
fun toolsSectionHeader() {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) pushes the help content from helpTextLambda to the end of the row.
        Text("工具", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        CreateAgentScreenSingletons.helpTextLambda(this)
    }
}

@Composable
fun bottomActions(createAble: Boolean, onCreateClick: () -> Unit, onCancelClick: () -> Unit, isCreate: Boolean) {
    // The caller computes createAble from the name rules. isCreate is passed as well and goes to
    // BottomActionsLambda alongside it.
    BottomActionsLambda(onCancelClick, onCreateClick, createAble, isCreate)()
}
