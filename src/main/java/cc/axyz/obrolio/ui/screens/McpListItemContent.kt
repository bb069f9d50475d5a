/*
 * Draws one server entry as a card: a header row with an expand arrow, a coloured initial avatar,
 * the name and a settings menu, then a status line with the agents the server is added to, and,
 * when expanded, a list of its tools. The caller owns two MutableState flags, isExpanded and
 * showSettingsMenu. The composable reads them to decide what to draw, and the small nested action
 * classes write them, so a click flips a flag and Compose redraws. The menu actions run the
 * caller's callback and then close the menu, while the real edit, enable, delete and add-to-agent
 * work stays with the caller's lambdas.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.outlined.CheckCircle as OutlinedCheckCircle
import androidx.compose.material.icons.outlined.Cancel as OutlinedCancel
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.axyz.obrolio.ui.model.McpServerItem
import cc.axyz.obrolio.ui.model.ServerStatus
import cc.axyz.obrolio.ui.model.McpTool

/**
 * Holds the two flags, the item and the four callbacks as references. A write to either flag is
 * therefore seen by every other holder of the same MutableState, not only by this card.
 */
class McpListItemContent(
    private val isExpanded: MutableState<Boolean>,
    private val item: McpServerItem,
    private val showSettingsMenu: MutableState<Boolean>,
    private val onEdit: () -> Unit,
    private val onEnable: () -> Unit,
    private val onDelete: () -> Unit,
    private val onShowAddToAgentDialog: (McpServerItem) -> Unit
) {
    /**
     * Builds the whole card from top to bottom. Because it reads isExpanded.value and
     * showSettingsMenu.value during composition, any write to either flag makes Compose run this
     * again and redraw the card.
     */
    @Composable
    operator fun invoke(
        columnScope: ColumnScope
    ) {
        // Runs the layout with the caller's ColumnScope as receiver, so the card is laid out as a
        // child of the caller's Column.
        with(columnScope) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surfaceContainerHigh),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Main item row
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Expander arrow
                    IconButton(onClick = ToggleExpandedAction(isExpanded)) {
                        // The arrow reads the same isExpanded flag that the button's action flips,
                        // so the arrow and the tools section below change together on each click.
                        ExpandCollapseIcon(isExpanded).invoke()
                    }

                    // Item content
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Title row
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Avatar
                            Box(
                                modifier = Modifier
                                    .size(32.dp)
                                    .clip(CircleShape)
                                    .background(Color(item.color)),
                                contentAlignment = Alignment.Center
                            ) {
                                // item.initial is drawn in white bold, centred on a 32 dp circle
                                // filled with item.color.
                                Text(
                                    text = item.initial,
                                    color = Color.White,
                                    fontWeight = FontWeight.Bold
                                )
                            }

                            Spacer(modifier = Modifier.width(12.dp))

                            // weight(1f) gives the name all the width left after the avatar and
                            // the settings button. One line with an ellipsis keeps a long name
                            // from pushing the button out of the row.
                            Text(
                                text = item.name,
                                modifier = Modifier.weight(1f),
                                color = MaterialTheme.colorScheme.onSurface,
                                fontWeight = FontWeight.Medium,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )

                            // Settings button with dropdown
                            Box(contentAlignment = Alignment.TopStart) {
                                // Tapping only sets the flag to true. The DropdownMenu below shows
                                // itself while the flag is true, and each menu action or a dismiss
                                // sets it back to false.
                                IconButton(onClick = OpenSettingsMenuAction(showSettingsMenu)) {
                                    McpScreenComposables.settingsIcon()
                                }
                                // expanded is read straight from showSettingsMenu, so the menu's
                                // visibility has a single source. onDismissRequest, called for
                                // taps outside the menu or back, clears the same flag.
                                DropdownMenu(
                                    expanded = showSettingsMenu.value,
                                    onDismissRequest = CloseSettingsMenuAction(showSettingsMenu)
                                ) {
                                    // The DropdownMenu content lambda runs in a ColumnScope, which
                                    // is passed on as this so the three menu items stack in that
                                    // column.
                                    SettingsDropdownMenu(
                                        onEdit,
                                        onEnable,
                                        onDelete,
                                        showSettingsMenu,
                                        item
                                    ).invoke(this)
                                }
                            }
                        }

                        Spacer(modifier = Modifier.height(4.dp))

                        // Subtitle row
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Each status gets a 16 dp leading glyph, a 4 dp gap and a 12 sp
                            // label, so the subtitle row keeps the same height whichever status is
                            // shown.
                            when (item.status) {
                                // Online shows a filled check and the label meaning available,
                                // both tinted disabledColor.
                                ServerStatus.ONLINE -> {
                                    Icon(
                                        Icons.Filled.CheckCircle,
                                        "可使用",
                                        modifier = Modifier.size(16.dp),
                                        tint = disabledColor
                                    )
                                    Spacer(modifier = Modifier.width(4.dp))
                                    Text("可使用", color = disabledColor, fontSize = 12.sp)
                                }

                                // Offline shows a filled cancel mark and the label meaning the
                                // start failed, both in warningColor.
                                ServerStatus.OFFLINE -> {
                                    Icon(
                                        Icons.Filled.Cancel,
                                        "启动失败",
                                        modifier = Modifier.size(16.dp),
                                        tint = warningColor
                                    )
                                    Spacer(modifier = Modifier.width(4.dp))
                                    Text("启动失败", color = warningColor, fontSize = 12.sp)
                                }

                                // Starting shows an indeterminate spinner instead of an icon, with
                                // a 2 dp stroke to fit the 16 dp box, and its label is in
                                // uncheckedColor.
                                ServerStatus.STARTING -> {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(16.dp),
                                        color = TabRowDefaults.secondaryContentColor,
                                        strokeWidth = 2.dp
                                    )
                                    Spacer(modifier = Modifier.width(4.dp))
                                    Text("启动中", color = uncheckedColor, fontSize = 12.sp)
                                }

                                // Disabled shows the block icon and the label meaning disabled, in
                                // warningColor.
                                ServerStatus.DISABLED -> {
                                    Icon(
                                        Icons.Default.Block,
                                        "已禁用",
                                        modifier = Modifier.size(16.dp),
                                        tint = warningColor
                                    )
                                    Spacer(modifier = Modifier.width(4.dp))
                                    Text("已禁用", color = warningColor, fontSize = 12.sp)
                                }
                            }

                            // This weighted spacer pushes the added-to label, the agent icons and
                            // the add button to the right end of the subtitle row.
                            Spacer(modifier = Modifier.weight(1f))

                            // "Added to" text
                            if (item.addedToAgents.isNotEmpty()) {
                                // The label meaning added to appears only when at least one agent
                                // holds this server. The 8 dp spacer after it is drawn either way.
                                Text("已添加至", color = uncheckedColor, fontSize = 12.sp)
                            }
                            Spacer(modifier = Modifier.width(8.dp))

                            // Agent icons (stacked)
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(-8.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // A spacing of -8 dp makes each 24 dp icon overlap the one before
                                // it by 8 dp, and take(3) caps the stack at three icons. A list of
                                // one or two agents draws only those.
                                item.addedToAgents.take(3)
                                    .forEach { agent -> AgentIcon(agent, 24.dp) }
                            }
                            // Agents beyond three are counted in text. With 5 agents, three icons
                            // show and the label reads +2; with exactly 3, no label is drawn.
                            if (item.addedToAgents.size > 3) {
                                Text(
                                    text = "+${item.addedToAgents.size - 3}",
                                    modifier = Modifier.padding(start = 10.dp),
                                    color = uncheckedColor,
                                    fontSize = 10.sp
                                )
                            }

                            // Add to agent button
                            IconButton(onClick = AddToAgentMenuAction(onShowAddToAgentDialog, item)) {
                                // The button hands the item itself to onShowAddToAgentDialog, so
                                // the dialog knows which server to add.
                                McpScreenComposables.addToAgentIcon()
                            }
                        }
                    }
                }

                // Expandable tools section
                if (isExpanded.value) {
                    // The divider and the details block are composed only while isExpanded is
                    // true, so collapsing removes them from the layout entirely.
                    HorizontalDivider(
                        modifier = Modifier.padding(horizontal = 8.dp),
                        thickness = 1.dp
                    )
                    Column(
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            "详细信息:",
                            color = MaterialTheme.colorScheme.onSurface,
                            fontWeight = FontWeight.SemiBold
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        // Each tool goes to ToolItem as a McpTool built from its id, title and
                        // description, with 4 dp of space after each one.
                        item.tools.forEach { tool ->
                            ToolItem(McpTool(tool.id, tool.title, tool.description))
                            Spacer(modifier = Modifier.height(4.dp))
                        }
                        // An empty tool list still shows the heading, followed by a note meaning
                        // no tools are available.
                        if (item.tools.isEmpty()) {
                            Text("没有可用的工具。", color = uncheckedColor)
                        }
                    }
                }
            }
        }
    }

    /**
     * Flips the shared flag, so one class serves both expanding and collapsing. It is passed where
     * a plain () -> Unit click handler is expected.
     */
    class ToggleExpandedAction(private val isExpanded: MutableState<Boolean>) : () -> Unit {
        override fun invoke() {
            isExpanded.value = !isExpanded.value
        }
    }

    /**
     * While expanded it shows the down arrow with the Collapse description, and while collapsed
     * the right arrow with Expand. The auto-mirrored right arrow points left in right-to-left
     * layouts.
     */
    class ExpandCollapseIcon(private val isExpanded: MutableState<Boolean>) :
        @Composable () -> Unit {
        @Composable
        override fun invoke() {
            Icon(
                imageVector = if (isExpanded.value) Icons.Default.KeyboardArrowDown else Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = if (isExpanded.value) "Collapse" else "Expand",
                tint = uncheckedColor
            )
        }
    }

    /**
     * Only sets the flag to true, so repeated taps while the menu is open leave it open.
     */
    class OpenSettingsMenuAction(private val showSettingsMenu: MutableState<Boolean>) : () -> Unit {
        override fun invoke() {
            showSettingsMenu.value = true
        }
    }

    /**
     * Used as the menu's dismiss handler. It only clears the flag and calls no item callback.
     */
    class CloseSettingsMenuAction(private val showSettingsMenu: MutableState<Boolean>) : () -> Unit {
        override fun invoke() {
            showSettingsMenu.value = false
        }
    }

    /**
     * Draws three menu items: edit, enable or disable, and delete. Each is wired to its callback
     * plus the menu flag, so choosing any item also closes the menu.
     */
    class SettingsDropdownMenu(
        private val onEdit: () -> Unit,
        private val onEnable: () -> Unit,
        private val onDelete: () -> Unit,
        private val showSettingsMenu: MutableState<Boolean>,
        private val item: McpServerItem
    ) {
        /**
         * Takes the DropdownMenu's ColumnScope so the items are laid out inside the menu.
         */
        @Composable
        operator fun invoke(
            columnScope: ColumnScope
        ) {
            with(columnScope) {
                DropdownMenuItem(
                    text = { McpScreenComposables.editText() },
                    onClick = EditItemMenuAction(onEdit, showSettingsMenu),
                    leadingIcon = { McpScreenComposables.editIcon() }
                )
                // The composable classes are called inside lambdas: handed on as lambdas themselves
                // they fail at run time (the Compose compiler gives a class no composable invoke).
                DropdownMenuItem(
                    text = { EnableStateText(item)() },
                    onClick = EnableItemMenuAction(onEnable, showSettingsMenu),
                    leadingIcon = { EnableStateMenuIcon(item)() })
                // Delete follows the same pattern as edit: fixed text and icon from
                // McpScreenComposables, with an action class that closes the menu.
                DropdownMenuItem(
                    text = { McpScreenComposables.deleteText() },
                    onClick = DeleteItemMenuAction(onDelete, showSettingsMenu),
                    leadingIcon = { McpScreenComposables.deleteIcon() }
                )
            }
        }

        class EditItemMenuAction(
            private val onEdit: () -> Unit,
            private val showSettingsMenu: MutableState<Boolean>
        ) : () -> Unit {
            /**
             * Runs onEdit first and closes the menu afterwards. If onEdit throws, the flag stays
             * true and the menu stays open.
             */
            override fun invoke() {
                onEdit()
                showSettingsMenu.value = false
            }
        }

        /**
         * The label names the action, not the state: an enabled item reads disable and a disabled
         * one reads enable. EnableStateMenuIcon uses the same item.enabled check to pick its icon.
         */
        class EnableStateText(private val item: McpServerItem) : @Composable () -> Unit {
            @Composable
            override fun invoke() {
                Text(
                    if (item.enabled) "禁用" else "启用",
                    color = MaterialTheme.colorScheme.onSurface
                )
            }
        }

        class EnableItemMenuAction(
            private val onEnable: () -> Unit,
            private val showSettingsMenu: MutableState<Boolean>
        ) : () -> Unit {
            /**
             * onEnable is called whatever the current state, so the caller must read item.enabled
             * itself to decide whether to enable or disable.
             */
            override fun invoke() {
                onEnable()
                showSettingsMenu.value = false
            }
        }

        /**
         * Shows an outlined cancel mark when the item is enabled and an outlined check when it is
         * not, matching the wording of EnableStateText. contentDescription is null because the
         * text beside the icon already names the action.
         */
        class EnableStateMenuIcon(private val item: McpServerItem) : @Composable () -> Unit {
            @Composable
            override fun invoke() {
                if (item.enabled) {
                    Icon(Icons.Outlined.OutlinedCancel, contentDescription = null)
                } else {
                    Icon(
                        Icons.Outlined.OutlinedCheckCircle,
                        contentDescription = null
                    )
                }
            }
        }

        class DeleteItemMenuAction(
            private val onDelete: () -> Unit,
            private val showSettingsMenu: MutableState<Boolean>
        ) : () -> Unit {
            /**
             * Uses the same order as the other menu actions: onDelete runs first, then the menu
             * flag is cleared.
             */
            override fun invoke() {
                onDelete()
                showSettingsMenu.value = false
            }
        }
    }

    /**
     * Binds the item to the dialog callback, so the button gets a no-argument click handler that
     * still reports which item was tapped.
     */
    class AddToAgentMenuAction(
        private val onShowAddToAgentDialog: (McpServerItem) -> Unit,
        private val item: McpServerItem
    ) : () -> Unit {
        override fun invoke() {
            onShowAddToAgentDialog(item)
        }
    }
}
