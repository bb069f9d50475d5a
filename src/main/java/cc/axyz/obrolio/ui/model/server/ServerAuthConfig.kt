/*
 * Holds a mutable on/off switch and a mutable AuthToken list, which is disabled and empty by
 * default.
 */
package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep

@Keep
data class ServerAuthConfig(
    var enabled: Boolean = false,
    var tokens: MutableList<AuthToken> = mutableListOf()
)
