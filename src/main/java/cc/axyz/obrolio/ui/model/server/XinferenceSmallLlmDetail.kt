package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Xinference 小语言模型配置
 */
@Keep
data class XinferenceSmallLlmDetail(
    @SerializedName("type")
    val type: String = "xinference",
    @SerializedName("model_name")
    val modelName: String = "qwen2.5:3b-AWQ",
    @SerializedName("base_url")
    val baseUrl: String = "http://localhost:9997"
)
