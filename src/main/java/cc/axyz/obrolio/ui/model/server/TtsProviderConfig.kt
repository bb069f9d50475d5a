package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep

/**
 * Kept from shrinking, so providerName and options keep their names.
 */
@Keep
data class TtsProviderConfig(
    val providerName: String,
    val options: List<ConfigItem>
)
