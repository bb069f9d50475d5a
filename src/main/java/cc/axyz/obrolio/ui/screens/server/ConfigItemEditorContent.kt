/*
 * Edits one ConfigItem. A Boolean value gets a switch. Any other value gets a text field, and its
 * input is converted back toward the type of the current value before it is reported through
 * onValueChange.
 */
package cc.axyz.obrolio.ui.screens.server

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import cc.axyz.obrolio.ui.model.server.ConfigItem

/**
 * 配置项编辑组件
 * 根据类型渲染不同的输入控件
 */
@Composable
fun ConfigItemEditorContent(
    item: ConfigItem,
    onValueChange: (Any) -> Unit
) {
    val value = item.value
    if (value is Boolean) {
        Switch(
            checked = value,
            onCheckedChange = { onValueChange(it) }
        )
    } else {
        // remember has no key, so the typed text survives recomposition, and a later outside
        // change to item.value does not reset the field.
        var textValue by remember { mutableStateOf(value.toString()) }
        OutlinedTextField(
            value = textValue,
            onValueChange = { newText ->
                textValue = newText
                // 按原值的类型解析输入，解析失败时保留原始文本
                val parsed: Any = when (item.value) {
                    is Int -> newText.toIntOrNull() ?: newText
                    is Double -> newText.toDoubleOrNull() ?: newText
                    is Boolean -> newText.toBooleanStrictOrNull() ?: newText
                    is List<*> -> newText.split(',')
                        .map { it.trim() }
                        .filter { it.isNotEmpty() }
                    else -> newText
                }
                onValueChange(parsed)
            }
        )
    }
}
