package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Gemini LLM 配置; the proxies stay empty unless the server needs one to reach the API.
 */
@Keep
data class GeminiLlmDetail(
    @SerializedName("type") val type: String = "gemini",
    @SerializedName("api_key") val apiKey: String = "你的gemini web key",
    @SerializedName("model_name") val modelName: String = "gemini-2.0-flash",
    @SerializedName("http_proxy") val httpProxy: String = "",
    @SerializedName("https_proxy") val httpsProxy: String = ""
)
