/*
 * Carries JSON settings for an app-based LLM service: type, base URL, app id, key and two boolean
 * switches.
 */
package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so any key absent from the JSON keeps its default value.
 */
@Keep
data class AliAppLlmDetail(
    @SerializedName("type") val type: String = "AliBL",
    @SerializedName("base_url") val baseUrl: String = "https://dashscope.aliyuncs.com/compatible-mode/v1",
    @SerializedName("app_id") val appId: String = "你的app_id",
    @SerializedName("api_key") val apiKey: String = "你的api_key",
    @SerializedName("is_no_prompt") val isNoPrompt: Boolean = true,
    @SerializedName("ali_memory_id") val aliMemoryId: Boolean = false,
)
