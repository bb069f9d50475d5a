package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

/**
 * 认证配置类，包含认证的启用状态和令牌列表
 */
@Keep
data class AuthConfig(
    /** 是否启用认证功能 */
    @SerializedName("enabled")
    val enabled: Boolean = false,
    /** 认证令牌列表，每个令牌包含令牌字符串和设备名称 */
    @SerializedName("tokens")
    val tokens: List<AuthToken> = listOf(AuthToken("your-token1", "your-device-name1"), AuthToken("your-token2", "your-device-name2"))
)
