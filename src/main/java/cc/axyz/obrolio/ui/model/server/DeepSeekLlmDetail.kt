package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * DeepSeek LLM 配置
 */
@Keep
data class DeepSeekLlmDetail(
    @SerializedName("type")
    val type: String = "openai",
    @SerializedName("model_name")
    val modelName: String = "deepseek-chat",
    @SerializedName("url")
    val url: String = "https://api.deepseek.com",
    @SerializedName("api_key")
    val apiKey: String = "你的deepseek web key",
)
