/*
 * A Compose dialog for editing JSON text. The text lives in remembered state, is checked on each
 * recomposition by parsing it as a JSONObject, and Save hands the edited text to onSave only while
 * that parse succeeds. Cancel and an outside tap both call onDismiss. Neither button removes the
 * dialog itself; it stays until the caller stops composing it.
 */
package com.google.common.util.concurrent

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * Dialog to edit an MCP server's JSON configuration. Save stays disabled while the text is not a
 * JSON object.
 */
@Composable
fun AppState(
    onDismiss: () -> Unit,
    onSave: (String) -> Unit,
    json: String,
    isDarkTheme: Boolean
) {
    // Keyed on json, so when the caller passes new json the edits reset; recompositions with the
    // same json keep them.
    val text = remember(json) { mutableStateOf(json) }
    // An array such as "[1,2]" or any malformed text fails the parse, while "{}" passes. A failure
    // flags the field as an error and disables Save.
    val valid = runCatching { JSONObject(text.value) }.isSuccess
    val editorColor = if (isDarkTheme) Color(0xFF1E1E1E) else Color(0xFFF5F5F5)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("编辑配置") },
        text = {
            OutlinedTextField(
                value = text.value,
                onValueChange = { text.value = it },
                modifier = Modifier.fillMaxWidth().heightIn(min = 200.dp, max = 400.dp),
                textStyle = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 13.sp),
                isError = !valid,
                shape = RoundedCornerShape(8.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = editorColor,
                    unfocusedContainerColor = editorColor
                )
            )
        },
        confirmButton = {
            TextButton(onClick = { onSave(text.value) }, enabled = valid) { Text("保存") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("取消") }
        }
    )
}
