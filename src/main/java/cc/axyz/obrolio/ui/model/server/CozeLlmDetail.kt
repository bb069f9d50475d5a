package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Coze 智能体配置
 */
@Keep
data class CozeLlmDetail(
    @SerializedName("type")
    val type: String = "coze",
    @SerializedName("bot_id")
    val botId: String = "你的bot_id",
    @SerializedName("user_id")
    val userId: String = "你的user_id",
    @SerializedName("personal_access_token")
    val personalAccessToken: String = "你的coze个人令牌",
)
