/*
 * Intent settings mapped from JSON: a type tag, an llm name and a list of function names, three by
 * default.
 */
package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class IntentLlmDetail(
    @SerializedName("type")
    val type: String = "intent_llm",
    @SerializedName("llm")
    val llm: String = "ChatGLMLLM",
    @SerializedName("functions")
    val functions: List<String> = listOf("get_weather", "get_news_from_newsnow", "play_music")
)
