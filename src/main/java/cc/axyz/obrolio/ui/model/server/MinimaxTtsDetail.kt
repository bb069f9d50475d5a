/*
 * Gson-mapped settings for minimax text-to-speech: output directory, platform group ID and key,
 * model and voice.
 */
package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Because every field has a default, Kotlin generates a no-arg constructor, so Gson leaves any key
 * absent from the JSON at its default value.
 */
@Keep
data class MinimaxTtsDetail(
    // 文本转语音API类型
    @SerializedName("type")
    val type: String = "minimax",
    // 语音文件输出目录
    @SerializedName("output_dir")
    val outputDir: String = "tmp/",
    // minimax平台groupID
    @SerializedName("group_id")
    val groupId: String = "你的minimax平台groupID",
    // minimax平台接口密钥
    @SerializedName("api_key")
    val apiKey: String = "你的minimax平台接口密钥",
    // 模型类型
    @SerializedName("model")
    val model: String = "speech-01-turbo",
    // 语音ID
    @SerializedName("voice_id")
    val voiceId: String = "female-shaonv"
)
