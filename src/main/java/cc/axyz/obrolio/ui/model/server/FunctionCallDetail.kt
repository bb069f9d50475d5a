package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * The function_call intent mode: the LLM calls the listed plugin functions itself.
 */
@Keep
data class FunctionCallDetail(
    @SerializedName("type")
    val type: String = "function_call",
    @SerializedName("functions")
    val functions: List<String> = listOf("get_weather", "get_news_from_newsnow", "play_music")
)
