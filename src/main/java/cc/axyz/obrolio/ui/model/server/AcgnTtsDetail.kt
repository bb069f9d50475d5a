/*
 * Holds text-to-speech settings read from and written to JSON, each property under the snake_case
 * key given by its SerializedName and each with a default.
 */
package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Keep stops code shrinking from removing or renaming this class, which Gson fills by reflection;
 * since every parameter has a default, Kotlin also generates a no-argument constructor, so keys
 * missing from the JSON keep these defaults.
 */
@Keep
data class AcgnTtsDetail(
    @SerializedName("type") val type: String = "ttson", // tts类型
    @SerializedName("token") val token: String = "your_token", // tts token
    @SerializedName("voice_id") val voiceId: Int = 1695, // tts 音色id
    @SerializedName("speed_factor") val speedFactor: Int = 1, // 语速
    @SerializedName("pitch_factor") val pitchFactor: Int = 0, // 音调
    @SerializedName("volume_change_dB") val volumeChangeDB: Int = 0, // 音量
    @SerializedName("to_lang") val toLang: String = "ZH", // tts 语言
    @SerializedName("url") val url: String = "https://tts.example:8443/flashsummary/tts?token=", // tts api地址
    @SerializedName("format") val format: String = "mp3", // 音频类型
    @SerializedName("output_dir") val outputDir: String = "tmp/", // 音频语音输出地址
    @SerializedName("emotion") val emotion: Int = 1, // 语音情绪
)
