package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

/**
 * 音频参数配置类
 */
@Keep
data class AudioParams(
    /** 音频格式标识符，默认 "opus" */
    @SerializedName("format")
    val format: String = "opus",
    /** 音频采样率（Hz） */
    @SerializedName("sample_rate")
    val sampleRate: Int = 16000,
    /** 音频通道数，1表示单声道，2表示立体声 */
    @SerializedName("channels")
    val channels: Int = 1,
    /** 数据帧长度 */
    @SerializedName("frame_duration")
    val frameDuration: Int = 60
)
