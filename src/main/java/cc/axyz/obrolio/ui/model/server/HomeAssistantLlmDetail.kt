/*
 * Holds Home Assistant LLM settings that Gson reads and writes under snake_case JSON keys through
 * SerializedName.
 */
package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Unlike HomeAssistantConfig, these fields are read-only vals, so a changed value needs copy().
 */
@Keep
data class HomeAssistantLlmDetail(
    @SerializedName("type")
    val type: String = "homeassistant",
    @SerializedName("base_url")
    val baseUrl: String = "http://homeassistant.local:8123",

    @SerializedName("agent_id")
    val agentId: String = "conversation.chatgpt",

    @SerializedName("api_key")
    val apiKey: String = "你的home assistant api访问令牌"
)
