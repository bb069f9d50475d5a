package cc.axyz.obrolio.ui.model.server

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

/**
 * 百度自动语音识别（ASR）服务的配置信息数据类
 *
 * @property type 服务类型标识，默认为"baidu"
 * @property appId 百度语音技术应用ID
 * @property apiKey 百度语音技术API密钥
 * @property secretKey 百度语音技术密钥
 * @property devPid 百度语音识别的 dev_pid 参数
 * @property outputDir 输出目录
 */
@Keep
data class BaiduAsrDetail(
    @SerializedName("type")
    val type: String = "baidu",
    @SerializedName("app_id")
    val appId: String = "你的百度语音技术AppID",
    @SerializedName("api_key")
    val apiKey: String = "你的百度语音技术APIKey",
    @SerializedName("secret_key")
    val secretKey: String = "你的百度语音技术SecretKey",
    @SerializedName("dev_pid")
    val devPid: Int = 1537,
    @SerializedName("output_dir")
    val outputDir: String = "tmp/"
)
