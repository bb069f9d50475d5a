/*
 * Gson model with a type tag, where SerializedName maps modelName and baseUrl to the snake_case
 * keys model_name and base_url.
 */
package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class OllamaLlmDetail(
    @SerializedName("type")
    val type: String = "ollama",
    @SerializedName("model_name")
    val modelName: String = "qwen2.5",
    @SerializedName("base_url")
    val baseUrl: String = "http://localhost:11434",
)
