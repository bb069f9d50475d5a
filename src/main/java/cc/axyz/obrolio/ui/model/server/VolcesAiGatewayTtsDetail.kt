package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * 火山网关 TTS, an OpenAI-style speech endpoint; speed is an Int as in OpenAiTtsDetail.
 */
@Keep
data class VolcesAiGatewayTtsDetail(
    @SerializedName("type") val type: String = "openai",
    @SerializedName("api_key") val apiKey: String = "你的网关访问密钥",
    @SerializedName("api_url") val apiUrl: String = "https://ai-gateway.vei.volces.com/v1/audio/speech",
    @SerializedName("model") val model: String = "doubao-tts",
    @SerializedName("voice") val voice: String = "zh_male_shaonianzixin_moon_bigtts",
    @SerializedName("speed") val speed: Int = 1,
    @SerializedName("output_dir") val outputDir: String = "tmp/"
)
