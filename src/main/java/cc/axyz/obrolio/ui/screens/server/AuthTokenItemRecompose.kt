/*
 * Captures a token and its three callbacks. When invoked during composition, it forwards them
 * unchanged to AuthTokenItem, so that call can be stored as an object and run again.
 */
package cc.axyz.obrolio.ui.screens.server

import androidx.compose.runtime.Composable
import cc.axyz.obrolio.ui.model.server.AuthToken

class AuthTokenItemRecompose(
    private val token: AuthToken,
    private val onTokenChange: (String) -> Unit,
    private val onNameChange: (String) -> Unit,
    private val onDelete: () -> Unit
) {
    @Composable
    operator fun invoke() {
        AuthTokenItem(
            token = token,
            onTokenChange = onTokenChange,
            onNameChange = onNameChange,
            onDelete = onDelete
        )
    }
}
