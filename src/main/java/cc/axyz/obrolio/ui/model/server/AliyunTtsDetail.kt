/*
 * Describes one Aliyun speech-synthesis entry for Gson: the same credential and output fields as
 * the recognition entry, plus a voice name.
 */
package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor, and keys missing from
 * the JSON keep these values.
 */
@Keep
data class AliyunTtsDetail(
    @SerializedName("type") val type: String = "aliyun",
    @SerializedName("output_dir") val outputDir: String = "tmp/",
    @SerializedName("appkey") val appKey: String = "你的阿里云智能语音交互服务项目Appkey",
    @SerializedName("token") val token: String = "你的阿里云智能语音交互服务AccessToken，临时的24小时，要长期用下方的access_key_id，access_key_secret",
    @SerializedName("voice") val voice: String = "xiaoyun",
    @SerializedName("access_key_id") val accessKeyId: String = "你的阿里云账号access_key_id",
    @SerializedName("access_key_secret") val accessKeySecret: String = "你的阿里云账号access_key_secret"
)
