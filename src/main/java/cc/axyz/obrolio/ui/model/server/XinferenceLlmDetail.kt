package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Xinference 配置
 */
@Keep
data class XinferenceLlmDetail(
    @SerializedName("type")
    val type: String = "xinference",
    @SerializedName("model_name")
    val modelName: String = "qwen2.5:72b-AWQ",
    @SerializedName("base_url")
    val baseUrl: String = "http://localhost:9997"
)
