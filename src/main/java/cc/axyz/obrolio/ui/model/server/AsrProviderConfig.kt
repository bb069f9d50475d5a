package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep

/**
 * ASR提供者配置列表
 */
@Keep
data class AsrProviderConfig(val type: String, val config: List<ConfigItem>)
