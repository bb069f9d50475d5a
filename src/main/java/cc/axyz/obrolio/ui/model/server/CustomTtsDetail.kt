package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * 自定义 TTS 配置
 */
@Keep
data class CustomTtsDetail(
    @SerializedName("type")
    val type: String = "custom",
    @SerializedName("method")
    val method: String = "POST",
    @SerializedName("url")
    val url: String = "http://127.0.0.1:8880/v1/audio/speech",
    @SerializedName("params")
    val params: CustomTtsParams = CustomTtsParams(),
    @SerializedName("headers")
    val headers: Map<String, String>? = null,
    @SerializedName("format")
    val format: String = "mp3",
    @SerializedName("output_dir")
    val outputDir: String = "tmp/",
)
