/*
 * Holds settings for cozecn speech synthesis, serialized by Gson under snake_case keys.
 */
package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Unlike the siliconflow settings, voice is a Long and there is no model field.
 */
@Keep
data class CozeCnTtsDetail(
    @SerializedName("type")
    val type: String = "cozecn",

    @SerializedName("voice")
    val voice: Long = 7426720361733046281L,

    @SerializedName("output_dir")
    val outputDir: String = "tmp/",

    @SerializedName("access_token")
    val accessToken: String = "你的coze web key",

    @SerializedName("response_format")
    val responseFormat: String = "wav",
)
