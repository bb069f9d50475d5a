package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * 自定义 TTS 参数配置
 */
@Keep
data class CustomTtsParams(
    @SerializedName("input")
    val input: String = "{prompt_text}",
    @SerializedName("response_format")
    val responseFormat: String = "mp3",
    @SerializedName("download_format")
    val downloadFormat: String = "mp3",
    @SerializedName("voice")
    val voice: String = "zf_xiaoxiao",
    @SerializedName("lang_code")
    val langCode: String = "z",
    @SerializedName("return_download_link")
    val returnDownloadLink: Boolean = true,
    @SerializedName("speed")
    val speed: Int = 1,
    @SerializedName("stream")
    val stream: Boolean = false,
)
