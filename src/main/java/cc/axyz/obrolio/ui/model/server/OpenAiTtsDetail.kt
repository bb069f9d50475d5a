/*
 * Immutable Gson model for a speech-synthesis setting, where SerializedName maps apiKey, apiUrl
 * and outputDir to snake_case keys. Speed is an Int, so it holds only whole numbers, and apiKey
 * defaults to a placeholder string.
 */
package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class OpenAiTtsDetail(
    @SerializedName("type")
    val type: String = "openai",
    @SerializedName("api_key")
    val apiKey: String = "你的openai api key",
    @SerializedName("api_url")
    val apiUrl: String = "https://api.openai.com/v1/audio/speech",
    @SerializedName("model")
    val model: String = "tts-1",
    @SerializedName("voice")
    val voice: String = "onyx",
    @SerializedName("speed")
    val speed: Int = 1,
    @SerializedName("output_dir")
    val outputDir: String = "tmp/",
)
