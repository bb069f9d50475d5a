/*
 * Holds the settings for one OpenAI-type provider entry, with defaults for model name, local
 * endpoint and key.
 */
package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * All fields have defaults, so JSON that omits any of them still yields a usable object.
 */
@Keep
data class LmStudioLlmDetail(
    @SerializedName("type") val type: String = "openai",
    @SerializedName("model_name") val modelName: String = "deepseek-r1-distill-llama-8b@q4_k_m",
    @SerializedName("url") val url: String = "http://localhost:1234/v1",
    @SerializedName("api_key") val apiKey: String = "lm-studio",
)
