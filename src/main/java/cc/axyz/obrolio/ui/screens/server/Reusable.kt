/*
 * Provides reusable Compose building blocks for server settings screens: a switch or text editor
 * for one config item, labelled text and dropdown fields, a section title with a help popup, an
 * editable string list, a key/value variable editor, and a converter that turns Markdown-style
 * links into clickable annotated text. Every component except the help popup and the dropdown's
 * open flag holds no data of its own; values come in as parameters and each edit goes back out
 * through a callback, so the caller must store the change and recompose for it to show. The help
 * text given to SectionTitle can be built with parseMarkdownLinks, which opens links through the
 * supplied UriHandler.
 */
package cc.axyz.obrolio.ui.screens.server

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import cc.axyz.obrolio.ui.model.server.ConfigItem

/**
 * 配置项编辑组件：布尔值显示为开关，其他类型显示为文本输入框
 */
@Composable
fun ConfigItemEditor(
    item: ConfigItem,
    onValueChange: (Any) -> Unit
) {
    // The editor is chosen from the runtime type of the value: a Boolean gets a switch, and
    // anything else gets a text field whose parsing follows the original type; the later checks
    // read item.value through explicit casts.
    when (item.value) {
        is Boolean -> {
            // The switch label prefers the human-readable comment and falls back to the raw key
            // when the comment is null.
            val label = item.comment ?: item.key
            SwitchSetting(
                label = label,
                checked = item.value as Boolean,
                onCheckedChange = { onValueChange(it) }
            )
        }
        else -> {
            // Keying remember on item.value rebuilds the text whenever the caller passes a
            // different value, so an edit that is stored and fed back resets the field to that
            // value's text form; invalid numeric text never changes the value, so it stays on
            // screen.
            val textState = remember(item.value) {
                // Lists are shown comma-joined with no spaces, so ["a", "b"] appears as "a,b";
                // every other type uses toString.
                mutableStateOf(if (item.value is List<*>) (item.value as List<*>).joinToString(",") else item.value.toString())
            }
            // Int and Double items get a numeric keyboard; only a String that already contains a
            // newline is allowed to wrap, and then to at most 5 lines, while all other values stay
            // on a single line.
            OutlinedTextField(
                value = textState.value,
                onValueChange = { newStr ->
                    textState.value = newStr
                    val newVal = when {
                        // When parsing fails, nothing is passed on until the text parses again, so
                        // an item whose value was an Int or Double keeps its type.
                        item.value is Int -> newStr.toIntOrNull() ?: return@OutlinedTextField
                        item.value is Double -> newStr.toDoubleOrNull() ?: return@OutlinedTextField
                        // Lists are rebuilt from the text as trimmed strings with blanks dropped,
                        // so "a, ,b" gives ["a", "b"] and an empty field gives an empty list;
                        // elements become Strings whatever their type was before.
                        item.value is List<*> -> newStr.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                        else -> newStr
                    }
                    onValueChange(newVal)
                },
                label = { Text(item.key) },
                supportingText = { Text(text = item.comment ?: "No description available", style = MaterialTheme.typography.bodySmall) },
                keyboardOptions = if (item.value is Int || item.value is Double) KeyboardOptions.Default.copy(keyboardType = KeyboardType.Number) else KeyboardOptions.Default,
                modifier = Modifier.fillMaxWidth(),
                singleLine = item.value !is String || !(item.value as String).contains("\n"),
                maxLines = if (item.value is String && (item.value as String).contains("\n")) 5 else 1
            )
        }
    }
}

/**
 * 单行文本输入组件，可选密码模式
 */
@Composable
fun ConfigTextField(label: String, value: String, onValueChange: (String) -> Unit, keyboardOptions: KeyboardOptions = KeyboardOptions.Default, isPassword: Boolean = false) {
    // Password mode only masks what is drawn; the callback still receives the plain text typed.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        keyboardOptions = keyboardOptions,
        modifier = Modifier.fillMaxWidth(),
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        singleLine = true
    )
}

/**
 * 下拉选择设置项组件
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DropdownSetting(
    label: String,
    selectedValue: String,
    options: List<String>,
    onSelectionChanged: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Only the menu's open or closed flag is held here; the chosen value itself belongs to the
    // caller.
    val isExpanded = remember { mutableStateOf(false) }
    Column(
        modifier = modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(text = label, style = MaterialTheme.typography.titleSmall)
        ExposedDropdownMenuBox(
            expanded = isExpanded.value,
            onExpandedChange = { isExpanded.value = it },
        ) {
            // The field is read-only with a no-op change handler, so the value can change only
            // through the menu; it shows selectedValue as given, even when that string is not one
            // of the options.
            OutlinedTextField(
                value = selectedValue,
                onValueChange = {},
                readOnly = true,
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = isExpanded.value) },
                modifier = Modifier.menuAnchor().fillMaxWidth()
            )
            // The menu opens and closes with the same flag as the anchor field, and a tap outside
            // clears it through onDismissRequest.
            ExposedDropdownMenu(
                expanded = isExpanded.value,
                onDismissRequest = { isExpanded.value = false }
            ) {
                // Picking an option reports it and then closes the menu; the field keeps showing
                // the old selectedValue until the caller passes the new one back in.
                options.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(option) },
                        onClick = {
                            onSelectionChanged(option)
                            isExpanded.value = false
                        }
                    )
                }
            }
        }
    }
}

/**
 * 文本输入设置项组件
 */
@Composable
fun TextFieldSetting(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    keyboardType: KeyboardType = KeyboardType.Text,
    modifier: Modifier = Modifier,
    multiline: Boolean = false,
    maxLines: Int = 5
) {
    // The label sits above the field rather than inside it; maxLines takes effect only when
    // multiline is true, otherwise the field is held to one line.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.titleSmall
        )
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            singleLine = !multiline,
            maxLines = if (multiline) maxLines else 1
        )
    }
}

/**
 * 标题行组件
 */
@Composable
fun SectionTitle(
    title: String,
    helpText: AnnotatedString? = null,
    onHelpClick: (() -> Unit)? = null,
) {
    // 帮助弹窗状态
    val isShowingHelpPopup = remember { mutableStateOf(false) }

    // Giving the title weight 1f lets it take all spare width, which pushes the help button to the
    // end of the row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f)
        )

        // 只在有帮助文本时显示帮助按钮
        if (helpText != null) {
            // The Box anchors the popup to the help button, so the popup's TopEnd alignment is
            // measured against the button and not against the whole row.
            Box(contentAlignment = Alignment.TopStart) {
                // 帮助按钮
                IconButton(
                    onClick = {
                        // 调用帮助按钮点击回调
                        onHelpClick?.invoke()
                        // 显示弹窗
                        isShowingHelpPopup.value = true
                    },

                    ) {
                    Icon(Icons.Default.Info, contentDescription = "$title help")
                }

                // 显示帮助弹窗
                if (isShowingHelpPopup.value) {
                    // A focusable popup takes input, so back presses and taps outside reach
                    // onDismissRequest and close it.
                    Popup(
                        alignment = Alignment.TopEnd,
                        onDismissRequest = { isShowingHelpPopup.value = false },
                        properties = PopupProperties(focusable = true)
                    ) {
                        Surface(
                            shape = MaterialTheme.shapes.medium,
                            shadowElevation = 4.dp
                        ) {
                            // Tapping anywhere on the help text also closes the popup, in addition
                            // to the dismiss request.
                            Text(
                                text = helpText,
                                modifier = Modifier
                                    .clickable { isShowingHelpPopup.value = false }
                                    .padding(16.dp)
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * 开关设置项组件
 */
@Composable
fun SwitchSetting(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    // The switch shows the checked value passed in, so the caller must store the new state for a
    // toggle to stay visible.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.bodyLarge
        )
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange
        )
    }
}

/**
 * 可编辑列表组件
 */
@Composable
fun EditableListField(
    label: String,
    items: List<String>,
    onAddItem: () -> Unit,
    onRemoveItem: (Int) -> Unit,
    onItemChange: (Int, String) -> Unit,
) {
    // The list is fully controlled by the caller: adding, removing and editing are only reported
    // by index, and nothing changes on screen until items is updated.
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(label, style = MaterialTheme.typography.titleMedium)
            IconButton(onClick = onAddItem) {
                Icon(Icons.Default.Add, contentDescription = "Add $label")
            }
        }
        // Rows are addressed by position, so the index passed to a callback refers to the list as
        // it was at this composition; labels are 1-based, so index 0 shows as "Item 1".
        items.forEachIndexed { index, item ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                OutlinedTextField(
                    value = item,
                    onValueChange = { onItemChange(index, it) },
                    modifier = Modifier.weight(1f),
                    label = { Text("Item ${index + 1}") }
                )
                IconButton(onClick = { onRemoveItem(index) }) {
                    Icon(Icons.Default.Delete, contentDescription = "Remove item ${index + 1}")
                }
            }
            Spacer(Modifier.height(4.dp))
        }
        // With no items, a hint replaces the rows so the section does not appear blank.
        if (items.isEmpty()) {
            Text("No items. Click '+' to add.", style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * 变量设置组件
 */
@Composable
fun VariablesSetting(
    variables: Map<String, String>,
    onVariablesChange: (Map<String, String>) -> Unit
) {
    // The draft key and value for a new entry live only in this composable and stay out of the map
    // until the add button is pressed.
    val newKey = remember { mutableStateOf("") }
    val newValue = remember { mutableStateOf("") }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("Variables", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        // One editable row is drawn per map entry, in the map's iteration order.
        variables.forEach { (key, value) ->
            Row(
                modifier = Modifier.padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // A rename replaces the key in place on each keystroke, so the entry keeps its
                // position in the map order. Renaming onto an existing key merges the two
                // entries into one.
                OutlinedTextField(
                    value = key,
                    onValueChange = { renamedKey ->
                        onVariablesChange(variables.mapKeys { (k, _) -> if (k == key) renamedKey else k })
                    },
                    label = { Text("Key") },
                    modifier = Modifier.weight(1f)
                )
                Spacer(Modifier.width(8.dp))
                // Adding a pair whose key already exists replaces that entry's value, leaving the
                // other entries unchanged.
                OutlinedTextField(
                    value = value,
                    onValueChange = { changedValue -> onVariablesChange(variables + (key to changedValue)) },
                    label = { Text("Value") },
                    modifier = Modifier.weight(1f)
                )
                Spacer(Modifier.width(8.dp))
                // Deleting sends a copy of the map without this key; the caller decides whether to
                // store it.
                IconButton(onClick = { onVariablesChange(variables - key) }) {
                    Icon(Icons.Default.Delete, contentDescription = "Delete")
                }
            }
        }
        // Add new variable
        Row(
            modifier = Modifier.padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            OutlinedTextField(
                value = newKey.value,
                onValueChange = { newKey.value = it },
                label = { Text("New Key") },
                modifier = Modifier.weight(1f)
            )
            Spacer(Modifier.width(8.dp))
            OutlinedTextField(
                value = newValue.value,
                onValueChange = { newValue.value = it },
                label = { Text("New Value") },
                modifier = Modifier.weight(1f)
            )
            Spacer(Modifier.width(8.dp))
            // The add button is enabled only for a non-blank key that is not already in the map,
            // so adding never overwrites an entry; the key is not trimmed, so " a" and "a" count
            // as different keys, and an empty value is allowed.
            IconButton(
                onClick = {
                    onVariablesChange(variables + (newKey.value to newValue.value))
                    newKey.value = ""
                    newValue.value = ""
                },
                enabled = newKey.value.isNotBlank() && !variables.containsKey(newKey.value)
            ) {
                // After a successful add both drafts are cleared, which disables the button again
                // until a new key is typed.
                Icon(Icons.Default.Add, contentDescription = "Add")
            }
        }
    }
}

/**
 * 解析带有Markdown链接的文本
 *
 * 格式：[链接文本](URL)
 *
 * @param markdownText 包含Markdown链接语法的文本
 * @param uriHandler 用于处理链接点击的UriHandler
 * @param linkColor 链接文本的颜色
 * @param pressedLinkColor 链接文本按下时的颜色
 * @return 返回处理后的AnnotatedString，其中链接部分被正确标记
 */
fun parseMarkdownLinks(
    markdownText: String,
    uriHandler: UriHandler,
    linkColor: Color,
    pressedLinkColor: Color,
): AnnotatedString {
    // Any exception from opening a URI is swallowed, so a link that no app can handle does nothing
    // instead of crashing.
    val onLinkClick: (String) -> Unit = { uri: String ->
        try {
            uriHandler.openUri(uri)
        } catch (_: Exception) {
            // 无法打开的链接直接忽略
        }
    }

    // 定义Markdown链接的正则表达式
    val linkRegex = """\[([^\]]+)\]\(([^)]+)\)""".toRegex()

    // Text is copied across in order: plain text between matches, then each match's label as a
    // link, then any tail after the last match; brackets that do not form a full match stay as
    // plain text.
    return buildAnnotatedString {
        // lastEnd is the index of the first character not yet copied; it moves past each match so
        // no text is appended twice.
        var lastEnd = 0

        // 查找所有链接并处理
        linkRegex.findAll(markdownText).forEach { matchResult ->
            val linkText = matchResult.groupValues[1]
            // Group 1 is the label and group 2 the target, both non-empty; the pattern allows no
            // ']' in the label and no ')' in the target, so a target containing ')' ends early.
            val linkUrl = matchResult.groupValues[2]

            // 添加链接前的文本
            if (matchResult.range.first > lastEnd) {
                // For "Hi [a](b)!" the first match spans indexes 3 to 8, so "Hi " is appended here
                // as plain text.
                append(markdownText.substring(lastEnd, matchResult.range.first))
            }

            // 添加带链接标签的链接文本
            withLink(
                LinkAnnotation.Url(
                    url = linkUrl,
                    styles = TextLinkStyles(
                        style = SpanStyle(
                            color = linkColor,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                            textDecoration = TextDecoration.Underline,
                        ),
                        pressedStyle = SpanStyle(
                            color = pressedLinkColor,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                            textDecoration = TextDecoration.Underline,
                        )
                    ),
                    linkInteractionListener = { onLinkClick(linkUrl) },
                )
            ) {
                // Only the label is shown; the target is kept in the annotation and reaches the
                // click listener, which replaces default link handling so failures go through the
                // catch above.
                append(linkText)
            }

            // range.last is inclusive, so adding 1 moves past the closing parenthesis; in the
            // example lastEnd becomes 9.
            lastEnd = matchResult.range.last + 1
        }

        // 添加剩余的文本
        if (lastEnd < markdownText.length) {
            // Here the remaining "!" at index 9 of the 10-character example is appended as plain
            // text; with no matches the whole input is copied unchanged.
            append(markdownText.substring(lastEnd))
        }
    }
}
