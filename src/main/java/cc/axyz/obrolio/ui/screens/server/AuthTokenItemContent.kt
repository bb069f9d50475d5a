/*
 * Holds one auth token and its three callbacks, and when invoked during composition draws a padded
 * column with two labelled text fields, a spacer and a delete button. No edit is stored here: each
 * change goes straight to onTokenChange or onNameChange. The fields show new text only after the
 * caller passes in an updated token.
 */
package cc.axyz.obrolio.ui.screens.server

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cc.axyz.obrolio.ui.model.server.AuthToken

/**
 * Wraps the token and callbacks as the content of a token card, drawn when invoked.
 */
class AuthTokenItemContent(
    private val token: AuthToken,
    private val onTokenChange: (String) -> Unit,
    private val onNameChange: (String) -> Unit,
    private val onDelete: () -> Unit
) {
    /**
     * As an operator, an instance is called like a composable function, so it must run inside
     * composition.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            TextFieldSetting(
                label = "Token Value",
                value = token.token,
                onValueChange = onTokenChange
            )

            TextFieldSetting(
                label = "Device Name",
                value = token.name,
                onValueChange = onNameChange
            )

            Spacer(modifier = Modifier.height(8.dp))

            // The red error container marks the action as destructive, and the label comes from
            // the shared deleteButtonContent. Each click calls onDelete directly, with no
            // confirmation step.
            Button(
                onClick = onDelete,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.error
                ),
                content = AsrSettingsConstants.deleteButtonContent
            )
        }
    }
}
