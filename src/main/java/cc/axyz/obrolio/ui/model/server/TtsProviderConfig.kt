package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep

/**
 * Kept from shrinking, so name and config keep their names.
 */
@Keep
data class TtsProviderConfig(
    val name: String,
    val config: List<ConfigItem>
)
