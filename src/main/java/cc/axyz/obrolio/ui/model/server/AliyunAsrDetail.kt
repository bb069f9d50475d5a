/*
 * Describes one Aliyun speech-recognition entry that Gson reads and writes, with each
 * SerializedName pairing a camelCase field with its snake_case JSON key.
 */
package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Keep stops shrinking from renaming or removing the class, whose fields Gson finds by reflection.
 */
@Keep
data class AliyunAsrDetail(
    @SerializedName("type") val type: String = "aliyun",
    @SerializedName("appkey") val appKey: String = "你的阿里云智能语音交互服务项目Appkey",
    @SerializedName("token") val token: String = "你的阿里云智能语音交互服务AccessToken，临时的24小时，要长期用下方的access_key_id，access_key_secret",
    @SerializedName("access_key_id") val accessKeyId: String = "你的阿里云账号access_key_id",
    @SerializedName("access_key_secret") val accessKeySecret: String = "你的阿里云账号access_key_secret",
    @SerializedName("output_dir") val outputDir: String = "tmp/"
)
