package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep

/**
 * 配置项
 */
@Keep
data class ConfigItem(
    val key: String,
    var value: Any = "",
    val comment: String? = null,
)
