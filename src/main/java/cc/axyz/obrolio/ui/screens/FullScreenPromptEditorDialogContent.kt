/*
 * Renders a stateless prompt editor in which the caller owns both the prompt text and the focus
 * requester. Text arrives as prompt and each edit is checked against maxLength. Accepted values go
 * back through onPromptChange, and the caller must pass them back in as prompt before the field
 * and the counter show the change. The field and the counter read the same prompt value, so they
 * always agree on its length.
 */
package cc.axyz.obrolio.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Content of the full-screen prompt editor: a top bar with a dismiss button,
 * a length-limited text field and a character counter.
 */
@Composable
fun FullScreenPromptEditorDialogContent(
    prompt: String,
    maxLength: Int,
    onDismiss: () -> Unit,
    onPromptChange: (String) -> Unit,
    focusRequester: FocusRequester,
) {
    // The scaffold takes the full width but only 70% of the height its parent allows, for example
    // 700 of 1000 px. The paddingValues passed to the content keep the column clear of the top
    // bar.
    Scaffold(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(0.7f),
        topBar = {
            CenterAlignedTopAppBar(
                title = { Icon(Icons.Filled.Edit, contentDescription = null) },
                navigationIcon = {
                    IconButton(onClick = onDismiss) {
                        // The close button only calls onDismiss and does not revert anything, so
                        // edits already sent through onPromptChange stay with the caller.
                        Icon(Icons.Filled.Close, contentDescription = null)
                    }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant,
                ),
            )
        },
        containerColor = MaterialTheme.colorScheme.surface,
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .padding(paddingValues)
                .padding(16.dp)
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The scheme is read once so that the text field colours and the counter colour below
            // come from the same values.
            val colors = MaterialTheme.colorScheme
            val shape = RoundedCornerShape(8.dp)
            // weight(1f) gives the field all column height left over after the spacer and the
            // counter. focusRequester attaches the caller's requester, so the caller can request
            // focus on this field.
            OutlinedTextField(
                value = prompt,
                onValueChange = {
                    if (it.length <= maxLength) {
                        // Oversized input is dropped whole, not truncated. With maxLength 10 and a
                        // 10-character prompt, typing an 11th character or pasting longer text
                        // leaves the prompt unchanged, because onPromptChange is never called.
                        onPromptChange(it)
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .focusRequester(focusRequester),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                placeholder = CreateAgentScreenSingletons.promptHintLambda,
                shape = shape,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = colors.onSurface,
                    unfocusedTextColor = colors.onSurface,
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                    disabledContainerColor = Color.Transparent,
                    cursorColor = colors.primary,
                    focusedBorderColor = colors.primary,
                    unfocusedBorderColor = colors.outline,
                ),
            )
            Spacer(modifier = Modifier.height(8.dp))
            // Shows the current length against the limit, for example 42/4000 for a 42-character
            // prompt. The first number stays at or below maxLength only while the caller passes in
            // values it received from onPromptChange.
            Text(
                text = "${prompt.length}/$maxLength",
                modifier = Modifier.fillMaxWidth(),
                color = colors.onSurfaceVariant,
                textAlign = TextAlign.End,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
