package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

/**
 * 认证令牌类，包含令牌字符串和与之关联的设备名称
 */
@Keep
data class AuthToken(
    /** 认证令牌字符串 */
    @SerializedName("token")
    val token: String = "",
    /** 与令牌关联的设备名称 */
    @SerializedName("name")
    val name: String = ""
)
