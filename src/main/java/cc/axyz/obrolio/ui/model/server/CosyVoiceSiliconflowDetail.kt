/*
 * Holds settings for siliconflow speech synthesis; Gson maps each field to the snake_case key
 * named in its SerializedName annotation.
 */
package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so a no-argument instance gives a complete template.
 */
@Keep
data class CosyVoiceSiliconflowDetail(
    @SerializedName("type")
    val type: String = "siliconflow",

    @SerializedName("model")
    val model: String = "FunAudioLLM/CosyVoice2-0.5B",

    @SerializedName("voice")
    val voice: String = "FunAudioLLM/CosyVoice2-0.5B:alex",

    @SerializedName("output_dir")
    val outputDir: String = "tmp/",

    @SerializedName("access_token")
    val accessToken: String = "你的硅基流动API密钥",

    @SerializedName("response_format")
    val responseFormat: String = "wav",
)
