package cc.axyz.obrolio.ui.screens.server

import androidx.compose.runtime.Composer
import cc.axyz.obrolio.ui.model.server.AuthToken

/**
 * Captures the arguments of AuthTokenItem so the same call can run again unchanged. The composer
 * and changed arguments are not forwarded.
 */
class AuthTokenItemRecompose(
    private val token: AuthToken,
    private val onTokenChange: (String) -> Unit,
    private val onNameChange: (String) -> Unit,
    private val onDelete: () -> Unit
) : Function2<Composer?, Int, Unit> {
    override fun invoke(composer: Composer?, changed: Int) {
        AuthTokenItem(
            token = token,
            onTokenChange = onTokenChange,
            onNameChange = onNameChange,
            onDelete = onDelete
        )
    }
}
