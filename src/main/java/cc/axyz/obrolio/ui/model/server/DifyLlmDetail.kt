/*
 * Holds Dify LLM server settings that Gson reads and writes under the snake_case JSON keys named
 * in each annotation.
 */
package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class DifyLlmDetail(
    @SerializedName("type") val type: String = "dify",
    @SerializedName("base_url") val baseUrl: String = "https://api.dify.ai/v1",
    @SerializedName("api_key") val apiKey: String = "你的DifyLLM web key",
    @SerializedName("mode") val mode: String = "chat-messages"
)
