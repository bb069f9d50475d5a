/*
 * Holds the settings for a Doubao text-to-speech service as a Gson-mapped data class, with each
 * property bound to a snake_case JSON key.
 */
package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class DoubaoTtsDetail(
    @SerializedName("type")
    val type: String = "doubao",
    @SerializedName("api_url")
    val apiUrl: String = "https://openspeech.bytedance.com/api/v1/tts",
    @SerializedName("voice")
    val voice: String = "BV001_streaming",
    @SerializedName("output_dir")
    val outputDir: String = "tmp/",
    @SerializedName("authorization")
    val authorization: String = "Bearer;",
    @SerializedName("appid")
    val appId: String = "你的火山引擎语音合成服务appid",
    @SerializedName("access_token")
    val accessToken: String = "你的火山引擎语音合成服务access_token",
    @SerializedName("cluster")
    val cluster: String = "volcano_tts",
    @SerializedName("speed_ratio")
    val speedRatio: Double = 1.0,
    @SerializedName("volume_ratio")
    val volumeRatio: Double = 1.0,
    @SerializedName("pitch_ratio")
    val pitchRatio: Double = 1.0,
)
