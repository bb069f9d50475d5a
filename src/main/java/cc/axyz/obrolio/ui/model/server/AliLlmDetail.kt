/*
 * Describes a chat model whose type defaults to openai, with endpoint, model name, key and
 * sampling limits serialized under snake_case keys.
 */
package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Keep preserves the class and field names under shrinking so Gson's reflective matching still
 * works, and the defaults fill any key the JSON omits.
 */
@Keep
data class AliLlmDetail(
    @SerializedName("type") val type: String = "openai",
    @SerializedName("base_url") val baseUrl: String = "https://dashscope.aliyuncs.com/compatible-mode/v1",
    @SerializedName("model_name") val modelName: String = "qwen-turbo",
    @SerializedName("api_key") val apiKey: String = "你的deepseek web key",
    @SerializedName("temperature") val temperature: Double = 0.7,
    @SerializedName("max_tokens") val maxTokens: Int = 500,
    @SerializedName("top_p") val topP: Double = 1.0,
    @SerializedName("top_k") val topK: Int = 50,
    @SerializedName("frequency_penalty") val frequencyPenalty: Int = 0,
)
