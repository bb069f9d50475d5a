/*
 * Describes a Doubao LLM server whose type defaults to openai while base_url points at a
 * Volcengine Ark endpoint.
 */
package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Gson maps modelName to model_name and apiKey to api_key.
 */
@Keep
data class DoubaoLlmDetail(
    @SerializedName("type") val type: String = "openai",
    @SerializedName("base_url") val baseUrl: String = "https://ark.cn-beijing.volces.com/api/v3",
    @SerializedName("model_name") val modelName: String = "doubao-1-5-pro-32k-250115",
    @SerializedName("api_key") val apiKey: String = "你的doubao web key"
)
