package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * 火山网关 LLM, spoken to as an OpenAI-compatible endpoint.
 */
@Keep
data class VolcesAiGatewayLlmDetail(
    @SerializedName("type") val type: String = "openai",
    @SerializedName("api_key") val apiKey: String = "你的网关访问密钥",
    @SerializedName("model_name") val modelName: String = "doubao-pro-32k-functioncall",
    @SerializedName("base_url") val baseUrl: String = "https://ai-gateway.vei.volces.com/v1"
)
